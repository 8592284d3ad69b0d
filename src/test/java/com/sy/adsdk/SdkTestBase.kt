package com.sy.adsdk

import android.app.Application
import android.os.Looper
import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.SYAdSdk
import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.EventReporter
import com.sy.adsdk.stub.StandInServer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the stand-in servers for each test; helpers to start the SDK and wait for what it does. */
@RunWith(RobolectricTestRunner::class)
abstract class SdkTestBase {
    protected lateinit var app: Application
    protected lateinit var server: StandInServer
    protected val config = SYAdInitConfig("1001", SECRET)

    @Before
    fun startServer() {
        app = RuntimeEnvironment.getApplication()
        server = StandInServer(SECRET).start()
    }

    @After
    fun stopServer() = server.stop()

    /** SYAdSdk.init with the stand-in answering [sdkConfig]; returns the code the callback got. */
    protected fun initSdk(sdkConfig: JSONObject = JSONObject()): Int {
        server.reply("/sdk_config/v3/config", JSONObject().put("code", 0).put("data", sdkConfig.toString()).toString())
        server.reply("/tracking/sl", """{"code":0}""")
        return await { done -> SYAdSdk.init(app, config) { code, _ -> done(code) } }
    }

    /** Runs [start] and waits for the value it hands to its callback. */
    protected fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        start { value = it; latch.countDown() }
        assertTrue("timed out", latch.await(10, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    protected fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /** Waits until the event thread has run what was posted before. */
    protected fun drainEventLoop() = await<Unit> { done -> com.sy.adsdk.config.EventLoop.post { done(Unit) } }

    /** Lets the event thread schedule what it runs, then moves the clock past the upload loop's 30 s interval. */
    protected fun advanceLoop() {
        drainEventLoop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
    }

    /** The stored events: id to their decrypted parameters. */
    protected fun storedEvents(): List<Pair<String, JSONObject>> =
        EventReporter.instance.mDBHelper.query(1000).map { it.eventId to args(JSONObject(it.payload!!)) }

    /** The event ids that reached the tracking server. */
    protected fun uploadedEventIds(): List<String> = server.uploads.flatMap { upload ->
        (0 until upload.length()).mapNotNull { upload.getJSONObject(it).optString("event_id").ifEmpty { null } }
    }

    protected fun args(payload: JSONObject) =
        JSONObject(AdEncryptionUtils.decrypt(payload.getString("args_data"), "YOUR_EVENT_ARGS_KEY", true))

    companion object {
        const val SECRET = "test-secret"
    }
}
