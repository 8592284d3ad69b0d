package com.sy.adsdk.config

/** The device id of this install and its hash, -1 while not worked out. */
object DeviceIdCache {
    @JvmField
    @Volatile
    var deviceId: String? = null

    @JvmField
    @Volatile
    var deviceHash: Long = -1
}
