/*
 * Downloads the URL with a blocking GET on the calling thread and writes the body to path. It
 * reuses the shared client when one exists; otherwise it builds one with a 5 s connect timeout and
 * a 20 s read timeout. Each path ends with exactly one call to onFail or onSuccess.
 */
package com.sy.adsdk.config

import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads a plugin file with a GET. */
class PluginDownloader(private val url: String) {

    interface Callback {
        fun onSuccess(file: File)
        fun onFail(code: Int, message: String)
    }

    fun download(path: String, callback: Callback) {
        val file = File(path)
        try {
            val client = HttpClientHolder.client ?: OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS)
                .build()
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                val body = response.body
                // A non-2xx reply or a missing body fails with the HTTP status, and nothing is
                // written.
                if (!response.isSuccessful || body == null) {
                    callback.onFail(response.code, response.message)
                    // use is inline, so this return leaves download and skips onSuccess.
                    return
                }
                file.parentFile?.mkdirs()
                body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }
        } catch (e: Throwable) {
            Logger.error(e)
            // A half-written file is removed. For example, an UnknownHostException gives 410001,
            // and an exception not in the list gives 410000.
            file.delete()
            callback.onFail(HttpResponse(exception = e).toErrorCode(0), e.message ?: "")
            return
        }
        // Reached only once the body has been copied in full.
        callback.onSuccess(file)
    }
}
