/*
 * Builds one HTTP call from a method, headers, body and flags. execute stores the callback and
 * sends the request through OkHttpRequester. With setAsync(true) the send runs on TaskDispatcher's
 * pool; otherwise it runs on the caller's thread.
 */
package com.sy.adsdk.config

/** One HTTP call, sent by [execute] through OkHttpRequester. */
class HttpRequest(private val url: String) {

    interface Callback {
        fun onProgress(count: Int, total: Long)
        fun onResponse(response: HttpResponse)
    }

    var method: String = "POST"
    val headers: MutableMap<String, String> = LinkedHashMap()
    var body: String? = null
    var params: Map<String, Any> = emptyMap()
    var contentType: String? = null

    /** Compress the body with gzip. */
    var gzip = false
    var callback: Callback? = null

    var cache = false
    var retry = true
    var enableRespUgzip = false
    var enableHttpOptimize = false

    private var runAsync = false

    fun url(): String = url

    fun body(text: String?): HttpRequest = apply { body = text }

    /** A header with an empty name is left out. */
    fun header(name: String, value: String): HttpRequest = apply {
        // A repeated name replaces the earlier value, and insertion order is kept.
        if (name.isNotEmpty()) headers[name] = value
    }

    fun encoding(name: String): HttpRequest = header("Accept-Encoding", name)

    fun setAsync(flag: Boolean): HttpRequest = apply { runAsync = flag }

    fun execute(callback: Callback) {
        this.callback = callback
        // onResponse receives the second value of the pair that send returns. onProgress is not
        // called here.
        val call = { callback.onResponse(OkHttpRequester().send(this).second) }
        // In the default synchronous mode, the caller blocks until the response arrives.
        if (runAsync) TaskDispatcher.getInstance().runAsync(call) else call()
    }
}
