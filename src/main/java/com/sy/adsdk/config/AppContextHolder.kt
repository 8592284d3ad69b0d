package com.sy.adsdk.config

import android.content.Context

/** The application context that SYAdSdk.init hands in. */
object AppContextHolder {
    @Volatile
    var context: Context? = null
}
