package com.sy.adsdk.config

/** The OS version a caller recorded from Build.VERSION.RELEASE. */
object SystemInfo {
    @Volatile
    var osVersion: String? = null
}
