package com.sy.adsdk.config

import okhttp3.OkHttpClient

/** The one OkHttp client, built by the first request. */
object HttpClientHolder {
    @Volatile
    var client: OkHttpClient? = null

    /** Turned off when OkHttp can't be linked at run time. */
    @Volatile
    var enabled: Boolean = true
}
