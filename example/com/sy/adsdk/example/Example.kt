/*
 * Drives the SDK end to end in a Robolectric test against StandInServer and prints what each call
 * returns. It seeds two crash files and queues canned replies for the config, bid, tracking and
 * plugin paths. It then calls init, makes a JSON bid and a protobuf bid, sends a tracking GET and
 * runs a plugin query. Async results come back either through the Result latch or by waitFor
 * polling, and both give up after ten seconds. Each server.reply must be queued before the call
 * that hits its path. init must run first, because it fills the shared holders, such as
 * AppContextHolder, with the context, config and device id.
 */
package com.sy.adsdk.example

import android.os.Looper
import com.google.protobuf.CodedOutputStream
import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.SYAdSdk
import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.api.internal.AdCodeConfig
import com.sy.adsdk.api.internal.AdLoadParams
import com.sy.adsdk.api.internal.AdLoadParamsExt
import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.AdItem
import com.sy.adsdk.config.AdItemBase
import com.sy.adsdk.config.BidRequest
import com.sy.adsdk.config.ConfigStore
import com.sy.adsdk.config.HttpGetRequest
import com.sy.adsdk.config.InstallApps
import com.sy.adsdk.config.Logger
import com.sy.adsdk.config.PluginRequest
import com.sy.adsdk.stub.StandInServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs each job once on the stand-in servers and prints what came back. */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // The same secret is handed to SYAdInitConfig below.
        val server = StandInServer("example-secret").start()
        Logger.enabled = true

        // Two crash files for the crash upload that init starts: one plain, one encrypted.
        val crashDir = File(app.filesDir, "syad/crash").apply { mkdirs() }
        File(crashDir, "c1.json").writeText("""{"msg":"plain crash"}""")
        // sign gives hex text with a random IV before the cipher text, and the AES key is the MD5
        // of the key text, so a key text of any length works.
        val sealed = AdEncryptionUtils.sign("""{"msg":"sealed crash"}""", "CRASH_AES_KEY_PLACEHOLDER_32BYTE")
        File(crashDir, "c2.json").writeText(JSONObject().put("crash_version", 1).put("crash_data", sealed).toString())

        // The config names one slot, "2001", with a daily limit of 10, one installed and one
        // absent package, and an event blacklist; the reply carries it as a string under "data".
        val config = JSONObject()
            .put("slot_list", JSONArray().put(JSONObject().put("slot_id", "2001").put("day_req_limit", 10)))
            .put("appinv", JSONArray().put(app.packageName).put("com.example.absent"))
            .put("event_config", JSONObject().put("blacklist", JSONArray().put("sdk_never")))
        server.reply("/sdk_config/v3/config", JSONObject().put("code", 0).put("data", config.toString()).toString())
        server.reply("/tracking/sl", """{"code":0}""")

        // get blocks until the init callback calls set from its own thread.
        val initDone = Result<Int>()
        val initConfig = SYAdInitConfig("1001", "example-secret")
        SYAdSdk.init(app, initConfig) { code, _ -> initDone.set(code) }
        println("config applied: callback=${initDone.get()}, slots=${ConfigStore.getInstance().slots}, installed=${InstallApps.getInstalled()}")

        // The slot id matches the "2001" entry in slot_list.
        val loadParams = AdLoadParamsExt(AdLoadParams("2001"), AdCodeConfig(1, "2001", "code-1", 1))
        val jsonAds = JSONArray()
            .put(JSONObject().put("adId", "j1").put("adType", 1).put("title", "First"))
            .put(JSONObject().put("adId", "j2").put("adType", 1).put("title", "Second"))
        server.reply("/bid", JSONObject().put("code", 0).put("ttl", 60000).put("ads", jsonAds).toString())
        println("JSON bid: " + describe(requestAds(initConfig, loadParams)))

        // The flag is true only around the protobuf bid; this JSON has no "filterKeys", so
        // AdFilter's key set becomes empty.
        ConfigStore.getInstance().saveEventConfig("""{"useRetryRequest":true}""")
        server.reply("/bid", MockResponse().setBody(Buffer().write(protoReply())))
        println("protobuf bid: " + describe(requestAds(initConfig, loadParams)))
        ConfigStore.getInstance().saveEventConfig("""{"useRetryRequest":false}""")

        // Advances the main looper by 31 seconds of fake time so that work posted with up to that
        // delay runs; the uploads below are then polled in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Each upload is a JSON array, and this flattens them into objects; objects with a
        // non-empty event_id are events, and the rest are crash reports.
        val uploaded = { server.uploads.flatMap { upload -> (0 until upload.length()).map { upload.getJSONObject(it) } } }
        // waitFor treats an empty list as not ready, so this waits for at least one event.
        val events = waitFor { uploaded().mapNotNull { it.optString("event_id").ifEmpty { null } } }
        println("crash reports uploaded: " + uploaded().filter { !it.has("event_id") })
        println("events uploaded: $events")
        println("crash files left: ${crashDir.list()?.size}")

        server.reply("/track", "")
        val tracked = Result<Boolean>()
        HttpGetRequest(server.url("/track?ad=j1")).apply { addHeaders(mapOf("X-Ad" to "j1")) }.send { tracked.set(it) }
        println("tracking GET: ${tracked.get()}")

        server.reply("/plugin/p.apk", MockResponse().setBody(Buffer().writeUtf8("plugin bytes")))
        val plugin = JSONObject().put("pluginVersion", 2).put("pluginUrl", server.url("/plugin/p.apk")).put("pluginType", "dex")
        server.reply("/sdk_config/v3/plugin", JSONObject().put("code", 0).put("data", plugin).toString())
        PluginRequest(app, "biz-demo", 1).query()
        val file = File(app.filesDir, "syad/plugin/dld/biz-demo/2_p.apk")
        waitFor { if (file.exists() && file.length() > 0) file else null }
        println("plugin downloaded: $file (${file.readText()})")
        server.stop()
    }

    /**
     * Result<Any> takes either the ad list or the AdError, whichever callback fires first.
     */
    private fun requestAds(config: SYAdInitConfig, loadParams: AdLoadParamsExt): Any {
        val result = Result<Any>()
        BidRequest(config, loadParams).requestAd(object : BidRequest.AdRequestCallback {
            override fun onSuccess(ads: List<AdItemBase>) = result.set(ads)
            override fun onError(error: AdError) = result.set(error)
        })
        return result.get()
    }

    /**
     * Each element is cast to AdItem, so a list holding any other AdItemBase subclass would throw
     * ClassCastException.
     */
    private fun describe(result: Any) = if (result is List<*>) {
        result.map { it as AdItem }.joinToString { "${it.adId} '${it.title}' expires=${it.expireTime} device=${it.deviceId}" }
    } else result.toString()

    /**
     * The reply sets field 1 to 0, field 2 to 60, and repeats field 3 twice; writeByteArray
     * length-prefixes each ad, so each ad goes out as an embedded message.
     */
    private fun protoReply(): ByteArray {
        fun ad(id: String, title: String) = bytes { it.writeString(1, id); it.writeInt32(2, 1); it.writeString(3, title) }
        return bytes { out ->
            out.writeInt32(1, 0)
            out.writeInt64(2, 60)
            out.writeByteArray(3, ad("p1", "Proto one"))
            out.writeByteArray(3, ad("p2", "Proto two"))
        }
    }

    /**
     * The flush is needed because CodedOutputStream buffers its writes; without it the array could
     * come back short or empty.
     */
    private fun bytes(write: (CodedOutputStream) -> Unit): ByteArray {
        val buffer = ByteArrayOutputStream()
        val out = CodedOutputStream.newInstance(buffer)
        write(out)
        out.flush()
        return buffer.toByteArray()
    }

    /**
     * Polls every 50 ms for up to 10 s; a null result or an empty collection counts as not ready,
     * and a timeout throws IllegalStateException.
     */
    private fun <T : Any> waitFor(value: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            value()?.let { if (it !is Collection<*> || it.isNotEmpty()) return it }
            Thread.sleep(50)
        }
        error("timed out")
    }

    /**
     * value is written before countDown and read after await, so get sees it; T is non-null, so
     * value!! holds once the latch opens, and a second set overwrites the first.
     */
    private class Result<T : Any> {
        private val latch = java.util.concurrent.CountDownLatch(1)
        @Volatile private var value: T? = null
        fun set(v: T) { value = v; latch.countDown() }
        fun get(): T {
            check(latch.await(10, java.util.concurrent.TimeUnit.SECONDS)) { "timed out" }
            return value!!
        }
    }
}
