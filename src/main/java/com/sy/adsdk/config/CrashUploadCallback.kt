/*
 * Handles the reply to a crash upload. On success it deletes the uploaded files; on failure it
 * reports sdk_api_call_fail with the URL and the mapped code. Either way it clears the uploader's
 * busy flag and then passes the response on.
 */
package com.sy.adsdk.config

import java.io.File

/** The reply to a crash upload: deletes the sent files on success, else reports the failure. */
internal class CrashUploadCallback(
    private val uploader: CrashUploader,
    private val callback: ((HttpResponse) -> Unit)?,
    private val url: String,
    private val files: Array<File>
) : HttpRequest.Callback {

    override fun onProgress(count: Int, total: Long) {}

    override fun onResponse(response: HttpResponse) {
        try {
            if (response.isSuccess()) {
                files.forEach { it.delete() }
            } else {
                val params = AnalyticsParams()
                params.api = url
                params.code = response.toErrorCode(response.code)
                EventReporter.instance.reportEvent("sdk_api_call_fail", params)
            }
        } finally {
            // The flag is cleared in finally, so a delete or report that throws still frees the
            // uploader for the next upload.
            uploader.mUploading.set(false)
        }
        // The outer callback runs after the flag is cleared, on both success and failure.
        callback?.invoke(response)
    }
}
