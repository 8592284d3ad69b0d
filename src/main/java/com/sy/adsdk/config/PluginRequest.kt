/*
 * Asks the config server whether there is a plugin for this biz key and version. The JSON body is
 * signed with the app secret and sent as an async POST with time-based headers.
 * PluginQueryCallback handles the reply, and startTime marks when the query began.
 */
package com.sy.adsdk.config

import android.content.Context
import java.util.Locale
import org.json.JSONObject

/** Asks the config server whether a newer plugin exists for [bizKey]; PluginQueryCallback reads the reply. */
internal class PluginRequest(val context: Context, val bizKey: String, val version: Int) {
    var startTime = 0L

    fun query() {
        startTime = System.currentTimeMillis()
        // Without an init config nothing is sent, although startTime is already set.
        val config = SdkConfigHolder.config ?: return
        val json = JSONObject()
            .put("media_id", config.appId)
            .put("biz_key", bizKey)
            .put("version", version)
            .put("sdk_version", "2.3.7.0")
        // The same seconds value goes into X-ADS-TIME and into the md5 of seconds plus secret, so
        // the two headers match.
        val seconds = System.currentTimeMillis() / 1000
        val url = AdEncryptionUtils.base64Decode("aHR0cHM6Ly9zZGtjb25mLmFkYmlkaW5nLmNvbQ==") + "/sdk_config/v3/plugin"
        HttpRequest(url)
            .body(AdEncryptionUtils.sign(json.toString(), config.appSecret))
            .header("Content-Type", "application/hex")
            .header("X-ADS-TIME", seconds.toString())
            .header("X-ADS-KEY", AdEncryptionUtils.md5(seconds.toString() + config.appSecret).lowercase(Locale.getDefault()))
            .header("ClientId", config.appId)
            .setAsync(true)
            .execute(PluginQueryCallback(this))
    }
}
