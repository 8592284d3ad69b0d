package com.sy.adsdk.api.internal

/** The ad code that serves an ad slot. */
class AdCodeConfig(
    val bidType: Int,
    val slotId: String,
    val adCodeId: String,
    val adType: Int
)
