/*
 * Handles the reply to a plugin query. It checks the HTTP status and the reply code, decrypts the
 * data when the reply says it is encrypted, reads the new version and download URL, and starts a
 * download into app storage. Each outcome is reported through EventReporter with the time elapsed
 * since request.startTime. A successful query hands the version, URL, download start time and
 * target file to PluginDownloadCallback.
 */
package com.sy.adsdk.config

import android.text.TextUtils
import com.sy.adsdk.api.ad.AdError
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * 插件信息查询回调
 */
internal class PluginQueryCallback(private val request: PluginRequest)
    : HttpRequest.Callback {
    /**
     * Progress is not tracked for the query request.
     */
    override fun onProgress(progress: Int, total: Long) {

    }

    override fun onResponse(httpResponse: HttpResponse) {
        val elapsedTime = System.currentTimeMillis() - request.startTime
        // A successful status with an empty body matches neither branch, so no event is reported
        // at all.
        if (httpResponse.isSuccess() && !TextUtils.isEmpty(httpResponse.body)) {
            try {
                val respJSONStr = httpResponse.body
                val respJSON = JSONObject(respJSONStr!!)
                val code: Int = respJSON.optInt("code")
                val message: String = respJSON.optString("message")
                // A non-zero code is a refusal from the server. It is turned into the reported
                // error code through the response.
                if (code != 0) {
                    EventReporter.instance.reportEvent(
                        "sdk_plg_query_fail", AnalyticsParams().apply {
                            put("plgbizkey", request.bizKey)
                            put("plgver", request.version)
                            duration = elapsedTime
                            errorCode = httpResponse.toErrorCode(code)
                        }
                    )
                } else {
                    val dataJSONStr = respJSON.optString("data")
                    val encrypted: Boolean = respJSON.optBoolean("encrypted")
                    val decryptDataJSONStr: String
                    // The data is decrypted with the app secret only when the reply sets
                    // encrypted. Otherwise it must already be JSON text.
                    if (encrypted) {
                        decryptDataJSONStr = AdEncryptionUtils.decrypt(
                            dataJSONStr,
                            SdkConfigHolder.config?.appSecret,
                            false
                        )
                    } else {
                        decryptDataJSONStr = dataJSONStr
                    }
                    val dataJSON = JSONObject(decryptDataJSONStr)
                    //插件新版本号
                    val version: Int = dataJSON.optInt("pluginVersion", 0)
                    //插件下载链接
                    val downloadUrl: String = dataJSON.optString("pluginUrl")
                    //插件类型
                    val pluginType: String = dataJSON.optString("pluginType")
                    // Without a URL there is nothing to download, so the query counts as failed
                    // and stops here.
                    if (TextUtils.isEmpty(downloadUrl)) {
                        val failError = AdError.ERROR_PLUGIN_URL_EMPTY.first
                        EventReporter.instance.reportEvent(
                            "sdk_plg_query_fail", AnalyticsParams().apply {
                                put("plgbizkey", request.bizKey)
                                put("plgver", request.version)
                                duration = elapsedTime
                                errorCode = failError
                            }
                        )
                        return
                    }
                    // Query events carry the requested version as plgver, while the download start
                    // event below carries the new version.
                    EventReporter.instance.reportEvent(
                        "sdk_plg_query_suc", AnalyticsParams().apply {
                            put("plgbizkey", request.bizKey)
                            put("plgver", request.version)
                            put("plgnewver", version)
                            duration = elapsedTime
                        }
                    )
                    if (Logger.isDebug) {
                        Logger.debug("plugin download version=${version}, url=$downloadUrl")
                    }
                    // The file name is the new version plus the URL's last path segment. For
                    // example, version 3 and …/files/core.apk give 3_core.apk. A URL with no slash
                    // is used whole.
                    val fileName = "${version}_${downloadUrl.substring(downloadUrl.lastIndexOf("/") + 1)}"
                    // Each bizKey gets its own directory under the app's files dir, which keeps
                    // the downloads of different plugins apart.
                    val parentDir = File(request.context.filesDir, "syad/plugin/dld/${request.bizKey}/")
                    if (!parentDir.exists()) {
                        parentDir.mkdirs()
                    }
                    val savePluginFile = File(parentDir, fileName)
                    if (Logger.isDebug) {
                        Logger.debug("plugin save path=$savePluginFile")
                    }
                    //开始下载
                    EventReporter.instance.reportEvent(
                        "sdk_plg_dld_start", AnalyticsParams().apply {
                            put("plgbizkey", request.bizKey)
                            put("plgver", version)
                            put("plgurl", downloadUrl)
                        }
                    )
                    // Taken after the query has been handled, so it marks the start of the
                    // download rather than of the query. It is passed to PluginDownloadCallback.
                    val downloadStartTime = System.currentTimeMillis()
                    val downloader = PluginDownloader(downloadUrl)
                    downloader.download(
                        savePluginFile.absolutePath,
                        PluginDownloadCallback(
                            request,
                            downloadStartTime,
                            version,
                            downloadUrl,
                            savePluginFile
                        )
                    )
                }
            } catch (e: JSONException) {
                // A reply that is not JSON, or whose data can't be decrypted, fails the query.
                Logger.error(e)
                // Only JSONException is caught here. Other exception types propagate to whoever
                // calls onResponse.
                EventReporter.instance.reportEvent(
                    "sdk_plg_query_fail", AnalyticsParams().apply {
                        put("plgbizkey", request.bizKey)
                        put("plgver", request.version)
                        duration = elapsedTime
                        errorCode = AdError.ERROR_CONFIG_JSON_EXCEPTION.first
                    }
                )
            }
        }else if (!httpResponse.isSuccess()) {
            // A failed status is reported twice: first as a failed API call on the fixed plugin
            // endpoint with reporttype 0, then as a failed query with the same error code. Zero is
            // passed because no server code was read.
            val failError = httpResponse.toErrorCode(0)
            EventReporter.instance.reportEvent(
                "sdk_api_call_fail", AnalyticsParams().apply {
                    apiUrl = AdEncryptionUtils.base64Decode("aHR0cHM6Ly9zZGtjb25mLmFkYmlkaW5nLmNvbQ==") + "/sdk_config/v3/plugin"
                    errorCode = failError
                    put("reporttype", 0)
                }
            )
            EventReporter.instance.reportEvent(
                "sdk_plg_query_fail", AnalyticsParams().apply {
                    put("plgbizkey", request.bizKey)
                    put("plgver", request.version)
                    duration = elapsedTime
                    errorCode = failError
                }
            )
        }
    }

}
