package com.sy.adsdk.api

/** A location as the ad request sends it; [locationTime] is in milliseconds. */
class SYLocation(
    val latitude: Double,
    val longitude: Double,
    val locationTime: Long,
    val sendProvider: String?
)
