package com.sy.adsdk

import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.PluginRequest
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PluginRequestTest : SdkTestBase() {

    private fun query(biz: String, url: String) {
        // Version 2 is above the version 1 that each PluginRequest here is built with.
        val data = JSONObject().put("pluginVersion", 2).put("pluginUrl", url).put("pluginType", "dex")
        server.reply("/sdk_config/v3/plugin", JSONObject().put("code", 0).put("data", data).toString())
        PluginRequest(app, biz, 1).query()
    }

    /**
     * Filtering on plgbizkey keeps events from init and other tests out.
     */
    private fun events(biz: String) = storedEvents().filter { it.second.optString("plgbizkey") == biz }

    @Test
    fun queryDownloadsNewerPluginAndReports() {
        initSdk()
        // A small byte array, compared byte for byte after the download.
        val bytes = byteArrayOf(0, 1, -1, 80, 75)
        server.reply("/d/p.apk", MockResponse().setBody(Buffer().write(bytes)))
        query("biz", server.url("/d/p.apk"))
        waitUntil { events("biz").any { it.first == "sdk_plg_dld_suc" } }
        // The path joins the biz key, version 2 and the URL's file name.
        assertArrayEquals(bytes, File(app.filesDir, "syad/plugin/dld/biz/2_p.apk").readBytes())
        assertEquals(listOf("sdk_plg_query_suc", "sdk_plg_dld_start", "sdk_plg_dld_suc"), events("biz").map { it.first })
        val body = server.requests.single { it.path == "/sdk_config/v3/plugin" }.body.readUtf8()
        // The query body is decrypted with the app secret to check what was sent.
        val sent = JSONObject(AdEncryptionUtils.decrypt(body, SECRET, false))
        assertEquals("biz", sent.getString("biz_key"))
        assertEquals(1, sent.getInt("version"))
    }

    @Test
    fun emptyUrlFailsQueryAndDownloadsNothing() {
        initSdk()
        query("biz2", "")
        waitUntil { events("biz2").isNotEmpty() }
        // Draining lets any later event be stored before single() is checked.
        drainEventLoop()
        val (id, args) = events("biz2").single()
        assertEquals("sdk_plg_query_fail", id)
        assertEquals(AdError.ERROR_PLUGIN_URL_EMPTY.first, args.getInt("errorCode"))
        // The failed query creates no download directory.
        assertFalse(File(app.filesDir, "syad/plugin/dld/biz2").exists())
    }

    @Test
    fun replyThatIsNotJsonFailsQuery() {
        initSdk()
        server.reply("/sdk_config/v3/plugin", "not json")
        PluginRequest(app, "biz3", 1).query()
        waitUntil { events("biz3").isNotEmpty() }
        assertEquals("sdk_plg_query_fail", events("biz3").single().first)
    }
}
