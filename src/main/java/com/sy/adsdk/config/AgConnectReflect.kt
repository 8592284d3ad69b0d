package com.sy.adsdk.config

import android.content.Context

/** The AppGallery Connect library's version, found by reflection. */
object AgConnectReflect {
    @Suppress("UNUSED_PARAMETER")
    fun getAgVersion(context: Context?): String? = try {
        Class.forName("com.huawei.agconnect.BuildConfig").getField("VERSION_NAME").get(null) as? String
    } catch (e: Throwable) {
        null
    }
}
