package com.sy.adsdk.api.internal

import com.sy.adsdk.api.SYAdInitConfig

/** Where a loaded plugin registers what it takes over. */
object AdPluginProxy {

    /** Loads the config in place of the SDK's own HTTP request. */
    interface ConfigRequest {
        fun request(config: SYAdInitConfig, initialLoad: Boolean, callback: AdCallback)
    }

    @JvmField
    @Volatile
    var configRequest: ConfigRequest? = null

    fun getConfigRequest(): ConfigRequest? = configRequest
}
