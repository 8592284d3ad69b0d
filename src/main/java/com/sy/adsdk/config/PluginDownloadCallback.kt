/*
 * Reports the end of a plugin download as an analytics event. Both outcomes carry the same four
 * params: biz key, version, URL and file path. Success adds the elapsed time, and failure adds the
 * code and message.
 */
package com.sy.adsdk.config

import java.io.File

/** Reports how a plugin download ended: "sdk_plg_dld_suc" with its duration, or "sdk_plg_dld_fail". */
internal class PluginDownloadCallback(
    private val request: PluginRequest,
    private val startTime: Long,
    private val version: Int,
    private val url: String,
    private val file: File
) : PluginDownloader.Callback {

    override fun onSuccess(file: File) {
        EventReporter.instance.reportEvent("sdk_plg_dld_suc", params().apply {
            // The time is measured from the startTime given at construction.
            duration = System.currentTimeMillis() - startTime
        })
    }

    override fun onFail(code: Int, message: String) {
        EventReporter.instance.reportEvent("sdk_plg_dld_fail", params().apply {
            errorCode = code
            errorMsg = message
        })
    }

    private fun params() = AnalyticsParams().apply {
        put("plgbizkey", request.bizKey)
        put("plgver", version)
        put("plgurl", url)
        put("plgpath", file.absolutePath)
    }
}
