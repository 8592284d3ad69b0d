/*
 * A single-method callback, so a Kotlin lambda can stand for it; any of o, code and msg may be
 * null.
 */
package com.sy.adsdk.api.internal

fun interface AdCallback {
    fun onResult(o: Any?, code: Int?, msg: String?)
}
