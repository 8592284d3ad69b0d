/*
 * Sends a GET to one URL and reports the outcome to an optional boolean callback. Headers
 * collected through addHeaders are sent in insertion order, and a User-Agent is added when none
 * was supplied. A failed response also emits sdk_api_call_fail tagged with reportType, which must
 * be set before send to be included.
 */
package com.sy.adsdk.config

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo

class HttpGetRequest(private var url: String) {

    private var headers: MutableMap<String, String>? = null

    //上报类型
    var reportType = 0

    /**
     * Later calls merge into the same map, so a repeated key keeps its latest value.
     */
    fun addHeaders(headers: Map<String, String>) {
        try {
            if (this.headers == null) {
                this.headers = LinkedHashMap()
            }
            this.headers!!.putAll(headers)
        } catch (t: Throwable) {

        }
    }

    fun send(callback: ((Boolean) -> Unit)?) {
        try {
            //判断网络是否可用
            val context = AppContextHolder.context
            if (context != null) {
                var networkState: NetworkInfo.State? = null
                try {
                    if (PermissionUtil.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED) {
                        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                        networkState = connectivityManager.activeNetworkInfo?.state ?: NetworkInfo.State.DISCONNECTED
                    }
                } catch (t: Throwable) {
                    Logger.logError(t)
                }
                // Only a known, non-CONNECTED state stops the send. A null state, caused by a
                // missing permission or a thrown check, lets the request go ahead, while a null
                // activeNetworkInfo maps to DISCONNECTED.
                if (networkState != null && networkState != NetworkInfo.State.CONNECTED) {
                    callback?.invoke(false)
                    return
                }
            }
            val request: HttpRequest = HttpRequest(url)
            var hasUA = false
            headers?.apply {
                for ((key, value) in this) {
                    // The match is exact and case-sensitive, so a "user-agent" key does not count
                    // and a second User-Agent header is added.
                    if (key == "User-Agent") {
                        hasUA = true
                    }
                    request.header(key, value)
                }
            }
            // 接口没有带ua的话 统一加上
            if (!hasUA) {
                request.header("User-Agent", DeviceIdProvider.getUserAgent(AppContextHolder.context))
            }
            // 是否启用http优化
            request.enableHttpOptimize = EventBlacklist.getInstance().httpOptimize
            val httpCallback = object : HttpRequest.Callback {
                override fun onResponse(response: HttpResponse) {
                    if (response.isSuccess()) {
                        callback?.invoke(true)
                    } else {
                        // The callback gets false before the failure event is built and reported.
                        callback?.invoke(false)
                        val analyticsParams = AnalyticsParams()
                        analyticsParams.api = url
                        analyticsParams.errorCode = response.toErrorCode(0)
                        analyticsParams.put("reporttype", reportType)
                        EventReporter.instance.reportEvent("sdk_api_call_fail", analyticsParams)
                    }
                }

                override fun onProgress(status: Int, costMs: Long) {}
            }
            request.method = "GET"
            request.execute(httpCallback)
        } catch (t: Throwable) {
            // When this catch runs, the callback is never invoked.
            Logger.logError(t)
        }
    }

}
