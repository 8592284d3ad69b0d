package com.sy.adsdk.config

import com.sy.adsdk.api.SYAdInitConfig
import java.util.concurrent.ConcurrentHashMap

/** The app's init config and the settings the SDK keeps for the process. */
object SdkConfigHolder {
    @Volatile
    var config: SYAdInitConfig? = null

    @Volatile
    var enablePersonalRecommend: Boolean? = null

    /**
     * The server addresses, each under the text that the code names it by. The app fills it;
     * AdEncryptionUtils.base64Decode and getBaseUrl read it.
     */
    val serverUrls: MutableMap<String, String> = ConcurrentHashMap()
}
