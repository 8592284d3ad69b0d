/*
 * Tests AdConfigLoader against the test server's config path. The cases cover the request it
 * sends, applying and caching the config, falling back to the cache on bad replies, retries after
 * HTTP errors, decryption, and a plugin request replacing HTTP. The helpers build one-slot
 * configs, read the current slot and the cache, and run a load that blocks until its result code
 * arrives.
 */
package com.sy.adsdk

import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.api.internal.AdCallback
import com.sy.adsdk.api.internal.AdPluginProxy
import com.sy.adsdk.config.AdConfigLoader
import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.ConfigStore
import com.sy.adsdk.config.EventBlacklist
import com.sy.adsdk.config.InstallApps
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class AdConfigLoaderTest : SdkTestBase() {
    private val path = "/sdk_config/v3/config"
    private val cache get() = File(app.filesDir, "syad/syad_adconfig.dat")

    private fun conf(slot: String) = JSONObject().put("slot_list", JSONArray().put(JSONObject().put("slot_id", slot)))
    private fun slot() = ConfigStore.getInstance().slots.single().getString("slot_id")
    private fun cached() = AdConfigLoader(config).readCachedConfig()
    /**
     * await blocks until start's callback hands over the code.
     */
    private fun load(): Int = await { done -> AdConfigLoader(config).start { code, _ -> done(code) } }
    private fun reply(body: String, code: Int = 200) = server.reply(path, body, code)
    /**
     * Wraps data in a success envelope. enc marks the data as encrypted.
     */
    private fun ok(data: Any, enc: Boolean = false) =
        reply(JSONObject().put("code", 0).put("data", data).put("encrypted", enc).toString())

    /** Init with cache "A" written, then the slots cleared so that a re-applied cache shows. */
    private fun initWithCache() {
        assertEquals(0, initSdk(conf("A")))
        // The cache is written asynchronously, so the test waits for it.
        waitUntil { cached() == conf("A").toString() }
        // Emptying the slots means a slot of "A" afterwards can only come from the cache.
        ConfigStore.getInstance().setSlots(emptyList())
    }

    @Test
    fun initRequestsAppliesAndCachesConfig() {
        // appinv lists this app and a package that is not installed. Only the installed one should
        // be kept.
        val json = conf("7").put("appinv", JSONArray().put(app.packageName).put("com.example.absent"))
            .put("event_config", JSONObject().put("blacklist", JSONArray().put("sdk_never")))
        try {
            assertEquals(0, initSdk(json))
            val req = server.requests.single { it.path == path }
            assertEquals("POST", req.method)
            // The body is decrypted with the secret. media_id 1001 is the test config's app id.
            val sent = JSONObject(AdEncryptionUtils.decrypt(req.body.readUtf8(), SECRET, false))
            assertEquals(1001, sent.getInt("media_id"))
            assertEquals("7", slot())
            assertEquals("7", ConfigStore.getInstance().current!!.slotListConfig.single().getString("slot_id"))
            assertEquals(JSONArray().put(app.packageName).toString(), InstallApps.getInstalled().toString())
            // The event config is applied asynchronously.
            waitUntil { EventBlacklist.getInstance().isBlacklisted("sdk_never") }
            waitUntil { cached() == json.toString() }
            assertTrue(cache.exists())
            // Events pass through the event loop before they are stored.
            drainEventLoop()
            val ids = storedEvents().map { it.first }
            assertTrue(ids.containsAll(listOf("sdk_config_req", "sdk_config_resp_suc")))
        } finally {
            // EventBlacklist is process-wide, so its config is reset for the other tests.
            ConfigStore.getInstance().saveEventConfig("{}")
        }
    }

    @Test
    fun badRepliesApplyCacheElseHandErrorCode() {
        initWithCache()
        reply("""{"code":5,"message":"bad"}""")
        // With a cache present, a server error code still gives 0 and applies "A". The failure
        // event records code 5.
        assertEquals(0, load())
        assertEquals("A", slot())
        drainEventLoop()
        assertEquals(5, storedEvents().last { it.first == "sdk_config_resp_fail" }.second.getInt("code"))

        assertTrue(cache.delete())
        ConfigStore.getInstance().setSlots(emptyList())
        // Without a cache, each bad reply returns its own code: the server's code, a JSON error,
        // or empty data.
        for ((body, code) in listOf(
            """{"code":5}""" to 5,
            "not json" to AdError.ERROR_CONFIG_JSON_EXCEPTION.first,
            """{"code":0,"data":""}""" to AdError.ERROR_CONFIG_EMPTY.first
        )) {
            reply(body)
            assertEquals(body, code, load())
        }
        // None of the bad replies applied a config.
        assertEquals(0, ConfigStore.getInstance().slots.size)
    }

    @Test
    fun httpFailuresRetryThreeTimesThenCacheOrRetryError() {
        initWithCache()
        reply("", 500)
        val n = { server.requests.count { it.path == path } }
        assertEquals(0, load())
        // Five requests so far: one from init, then four from this load (the first try plus three
        // retries).
        assertEquals(5, n())
        assertEquals("A", slot())

        assertTrue(cache.delete())
        assertEquals(AdError.ERROR_CONFIG_RETRY.first, load())
        // Four more requests bring the total to 9, and without a cache the retry error is
        // returned.
        assertEquals(9, n())
    }

    @Test
    fun encryptedDataIsDecryptedWithAppSecret() {
        initWithCache()
        assertTrue(cache.delete())
        val json = conf("E").toString()
        // The config is signed with the secret and flagged as encrypted.
        ok(AdEncryptionUtils.sign(json, SECRET), true)
        assertEquals(0, load())
        assertEquals("E", slot())
        waitUntil { cached() == json }

        assertTrue(cache.delete())
        // Data that does not decrypt gives the decrypt error.
        ok("00ff", true)
        assertEquals(AdError.ERROR_CONFIG_DECRYPT.first, load())
    }

    @Test
    fun pluginConfigRequestReplacesHttp() {
        initWithCache()
        var reply: String? = JSONObject().put("data", conf("P").toString()).toString()
        // The plugin hook answers with the current reply, code 9 and a message.
        AdPluginProxy.configRequest = object : AdPluginProxy.ConfigRequest {
            override fun request(config: SYAdInitConfig, initialLoad: Boolean, callback: AdCallback) =
                callback.onResult(reply, 9, "plugin")
        }
        try {
            val n = { server.requests.count { it.path == path } }
            val before = n()
            assertEquals(0, load())
            assertEquals("P", slot())
            reply = null
            // A null reply from the plugin returns the plugin's code, 9.
            assertEquals(9, load())
            // The server got no request while the plugin hook was set.
            assertEquals(before, n())
        } finally {
            // The hook is a global, so it is cleared for the other tests.
            AdPluginProxy.configRequest = null
        }
    }
}
