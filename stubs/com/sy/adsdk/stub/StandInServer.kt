/*
 * STAND-IN: the ad (bid), config, tracking and plugin servers can't be had here. This is one plain
 * stand-in for all of them on 127.0.0.1, for the tests and the example: it answers each path with
 * the reply its caller gave it (404 when none), keeps every request it gets, and decrypts the
 * event and crash uploads with the app secret so that a caller can read them.
 */
package com.sy.adsdk.stub

import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.SdkConfigHolder
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray

class StandInServer(private val appSecret: String) : Dispatcher() {
    private val server = MockWebServer()
    private val replies = ConcurrentHashMap<String, MutableList<MockResponse>>()

    /** Every request, in the order it came. */
    val requests: MutableList<RecordedRequest> = CopyOnWriteArrayList()

    /** The decrypted body of each upload to /tracking/sl: an array of events or of crash reports. */
    val uploads: MutableList<JSONArray> = CopyOnWriteArrayList()

    /** Starts on 127.0.0.1 and points each server address that the code names at it. */
    fun start(): StandInServer {
        server.dispatcher = this
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        val url = server.url("/").toString().trimEnd('/')
        for (name in SERVER_NAMES) SdkConfigHolder.serverUrls[name] = url
        return this
    }

    fun url(path: String): String = server.url(path).toString()

    fun stop() = server.shutdown()

    /** Answers [path] with [responses] in turn, the last one from then on. */
    fun reply(path: String, vararg responses: MockResponse) {
        replies[path] = CopyOnWriteArrayList(responses.toList())
    }

    fun reply(path: String, body: String, code: Int = 200) = reply(path, MockResponse().setResponseCode(code).setBody(body))

    override fun dispatch(request: RecordedRequest): MockResponse {
        requests.add(request)
        val path = request.requestUrl?.encodedPath ?: ""
        if (path == "/tracking/sl") {
            val text = AdEncryptionUtils.decrypt(request.body.clone().readUtf8(), appSecret, true)
            if (text.isNotEmpty()) uploads.add(JSONArray(text))
        }
        val list = replies[path] ?: return MockResponse().setResponseCode(404)
        return if (list.size > 1) list.removeAt(0) else list[0]
    }

    companion object {
        /** The names the code gives its servers: the Base64 literals as written, and getBaseUrl's blank key. */
        val SERVER_NAMES = listOf(
            "aHR0cDovL2JpZC5hZGJpZGluZy5jb20=",
            "aHR0cHM6Ly9iaWQuYWRiaWRpbmcuY29t",
            "aHR0cHM6Ly9zbC5hZGJpZGluZy5jb20=",
            "aHR0cHM6Ly9zZGtjb25mLmFkYmlkaW5nLmNvbQ==",
            ""
        )
    }
}
