/*
 * A generic immutable pair; being a data class gives it equals, hashCode, copy and destructuring.
 */
package com.sy.adsdk.api.ad

data class AdPair<A, B>(val first: A, val second: B)
