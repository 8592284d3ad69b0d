/*
 * Tests the HTTP helpers against the local server. HttpGetRequest.send reports the outcome as a
 * Boolean, and HttpRequest.execute hands an HttpResponse to its callback. A failed GET is also
 * stored as an sdk_api_call_fail event that carries its reportType.
 */
package com.sy.adsdk

import com.sy.adsdk.config.HttpGetRequest
import com.sy.adsdk.config.HttpRequest
import com.sy.adsdk.config.HttpResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HttpGetRequestTest : SdkTestBase() {

    private fun send(request: HttpGetRequest) = await<Boolean> { done -> request.send(done) }

    @Test
    fun getCarriesHeadersAndDeviceAgent() {
        initSdk()
        server.reply("/t", "")
        // The default User-Agent comes from the http.agent property, so the test sets it for the
        // request and restores it afterward, clearing it if it was unset.
        val old = System.setProperty("http.agent", "Agent/1")
        try {
            // The empty 200 reply gives true.
            assertTrue(send(HttpGetRequest(server.url("/t?ad=1")).apply { addHeaders(mapOf("X-Ad" to "1")) }))
        } finally {
            if (old == null) System.clearProperty("http.agent") else System.setProperty("http.agent", old)
        }
        val r = server.requests.single { it.path == "/t?ad=1" }
        assertEquals("GET", r.method)
        assertEquals("1", r.getHeader("X-Ad"))
        assertEquals("Agent/1", r.getHeader("User-Agent"))
    }

    @Test
    fun putRequestIsSentAsPut() {
        initSdk()
        server.reply("/p", "")
        // method is set after body(), and the server must record PUT rather than a default.
        val request = HttpRequest(server.url("/p")).body("x").apply { method = "PUT" }
        val response = await<HttpResponse> { done ->
            request.execute(object : HttpRequest.Callback {
                override fun onProgress(count: Int, total: Long) {}
                override fun onResponse(response: HttpResponse) = done(response)
            })
        }
        assertTrue(response.isSuccess())
        assertEquals("PUT", server.requests.single { it.path == "/p" }.method)
    }

    @Test
    fun notFoundGivesFalseAndReportsFailureKeepingCallerAgent() {
        initSdk()
        val url = server.url("/missing")
        // The caller's own User-Agent must win over the device agent; reportType 3 must appear in
        // the failure event as reporttype.
        val request = HttpGetRequest(url).apply { reportType = 3; addHeaders(mapOf("User-Agent" to "Mine")) }
        // Nothing is registered for /missing, so the server answers 404.
        assertFalse(send(request))
        assertEquals("Mine", server.requests.single { it.path == "/missing" }.getHeader("User-Agent"))
        // The callback runs before the event is posted, so wait for it.
        val fail = { storedEvents().firstOrNull { (id, a) -> id == "sdk_api_call_fail" && a.optString("api") == url } }
        waitUntil { fail() != null }
        assertEquals(3, fail()!!.second.getInt("reporttype"))
    }
}
