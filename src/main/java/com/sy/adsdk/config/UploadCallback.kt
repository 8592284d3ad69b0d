package com.sy.adsdk.config

/** The reply to an event upload: onResult(true) on success, else false and "sdk_api_call_fail". */
class UploadCallback(private val onResult: (Boolean) -> Unit, private val url: String) : HttpRequest.Callback {

    override fun onProgress(count: Int, total: Long) {}

    override fun onResponse(response: HttpResponse) {
        if (response.isSuccess()) {
            onResult(true)
            return
        }
        onResult(false)
        val params = AnalyticsParams()
        params.api = url
        params.code = response.toErrorCode(response.code)
        EventReporter.instance.reportEvent("sdk_api_call_fail", params)
    }
}
