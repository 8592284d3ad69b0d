/*
 * Tests the event reporter. reportEvent stores each event with encrypted args on the event thread,
 * and a 30 s loop uploads batches to /tracking/sl and deletes the rows that were sent. Failures
 * keep the rows and count toward a cool-down. The reporter is a shared singleton, so its task list
 * and fail count are reset before each test. Time is driven by hand: drainEventLoop lets the event
 * thread finish posted work, and advanceLoop moves the main looper 31 s, enough for one pass of
 * the loop.
 */
package com.sy.adsdk

import com.sy.adsdk.config.AdEncryptionUtils
import com.sy.adsdk.config.AnalyticsParams
import com.sy.adsdk.config.ConfigStore
import com.sy.adsdk.config.EventBlacklist
import com.sy.adsdk.config.EventLoop
import com.sy.adsdk.config.PrefUtil
import com.sy.adsdk.config.EventReporter.Companion.instance as reporter
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class EventReporterTest : SdkTestBase() {

    /** The loops and fail count that earlier tests left would run on here. */
    @Before
    fun resetLoop() {
        EventLoop.tasks.clear()
        reporter.failCount.set(0)
    }

    /**
     * Every event gets the same args; big pads them for the size test.
     */
    private fun report(vararg ids: String, big: String? = null) {
        for (id in ids) reporter.reportEvent(id, AnalyticsParams().apply { put("big", big) })
        drainEventLoop()
    }

    private fun stored() = reporter.mDBHelper.query(1000).map { it.eventId }

    private fun tracking() = server.requests.filter { it.path == "/tracking/sl?appid=1001" }

    @Test
    fun reportedEventsAreUploadedAndDeletedBatchAfterBatch() {
        initSdk()
        report("sdk_a", "sdk_b")
        val deviceId = PrefUtil.instance.get(app, "deviceId", "") as String
        assertEquals(deviceId, storedEvents().single { it.first == "sdk_a" }.second.getString("deviceid"))

        advanceLoop()
        // The upload runs off the test thread and rows are deleted only after the server accepts
        // them, so the test waits for the last one to go.
        waitUntil { "sdk_b" !in stored() }
        assertTrue(uploadedEventIds().containsAll(listOf("sdk_a", "sdk_b")))
        val request = tracking().first()
        val time = request.getHeader("X-ADS-TIME")
        // X-ADS-KEY must be the md5 of the X-ADS-TIME value followed by the secret.
        assertEquals(AdEncryptionUtils.md5(time + SECRET), request.getHeader("X-ADS-KEY"))

        report("sdk_c")
        advanceLoop()
        waitUntil { "sdk_c" in uploadedEventIds() && "sdk_c" !in stored() }
    }

    @Test
    fun failedUploadKeepsRowsAndCoolsDownAfterThree() {
        initSdk()
        server.reply("/tracking/sl", "", 500)
        report("sdk_kept")
        // Each failed upload stores its own sdk_api_call_fail event, so their count tracks failed
        // passes.
        val fails = { stored().count { it == "sdk_api_call_fail" } }
        for (n in 1..3) {
            advanceLoop()
            waitUntil { fails() == n }
        }
        assertTrue("sdk_kept" in stored())
        assertEquals(3, reporter.failCount.get())
        val sent = tracking().size
        // Cool-down: the third failure's own report took the first of three skips.
        repeat(2) { advanceLoop(); drainEventLoop(); assertEquals(3, reporter.failCount.get()) }
        // The third skipped pass ends the cool-down, so this pass uploads again: one more request,
        // a fourth failure event, and the fail count restarts at 1.
        advanceLoop()
        waitUntil { fails() == 4 }
        assertEquals(sent + 1, tracking().size)
        assertEquals(1, reporter.failCount.get())
        assertTrue("sdk_kept" in stored())
    }

    @Test
    fun blacklistedDroppedMemoryModeBuffersToTenAndWalIsRecovered() {
        val blacklist = JSONObject().put("blacklist", JSONArray().put("sdk_never"))
        initSdk(JSONObject().put("event_config", blacklist))
        // The blacklist from the init config is applied asynchronously, so the test waits for it.
        waitUntil { EventBlacklist.isBlacklisted("sdk_never") }
        report("sdk_never", "sdk_ok")
        // Clears the blacklist so that later tests store every event.
        ConfigStore.getInstance().saveEventConfig("{}")
        assertTrue("sdk_ok" in stored())
        assertFalse("sdk_never" in stored())

        // In memory mode, events go to the WAL store and reach the database only once ten have
        // gathered.
        reporter.memoryMode.set(true)
        try {
            // Nine stay in the WAL store, one short of the flush.
            report(*Array(9) { "sdk_mem" })
            assertFalse("sdk_mem" in stored())
            assertEquals(9, reporter.walStore!!.loadAll().size)
            // The tenth flushes all ten to the database and empties the WAL store.
            report("sdk_mem")
            assertEquals(10, stored().count { it == "sdk_mem" })
            assertTrue(reporter.walStore!!.loadAll().isEmpty())

            // Two events, below ten, stay in the WAL store. The finally block restores normal mode
            // even if an assertion fails, so the singleton is not left in memory mode.
            report("sdk_wal", "sdk_wal")
        } finally {
            reporter.memoryMode.set(false)
        }
        assertFalse("sdk_wal" in stored())
        // Recovery moves the WAL events into the database.
        reporter.tryRecoverWalEvents()
        assertEquals(2, stored().count { it == "sdk_wal" })
        assertTrue(reporter.walStore!!.loadAll().isEmpty())
    }

    @Test
    fun eventParkedBeforeDatabaseIsStoredOnceItIsReady() {
        initSdk()
        // With dbInited false the event is held rather than stored; the test relies on the next
        // report, made after the flag is restored, to get it stored.
        reporter.dbInited.set(false)
        report("sdk_parked")
        reporter.dbInited.set(true)
        report("sdk_next")
        drainEventLoop()
        assertTrue(stored().containsAll(listOf("sdk_parked", "sdk_next")))
    }

    @Test
    fun stoppedLoopRestartsOnNextEvent() {
        initSdk()
        drainEventLoop() // init's first pass has run, so the next one is due in 30 s
        advanceLoop()
        waitUntil { stored().isEmpty() }
        val pass = { advanceLoop(); drainEventLoop() }
        // Four empty passes leave the loop scheduled; the fifth stops it and clears
        // EventLoop.tasks.
        repeat(4) { pass() }
        assertFalse(EventLoop.tasks.isEmpty())
        pass()
        assertTrue(EventLoop.tasks.isEmpty())

        // A new event restarts the stopped loop, so one advance uploads it.
        report("sdk_after_stop")
        advanceLoop()
        waitUntil { "sdk_after_stop" in uploadedEventIds() && stored().isEmpty() }
    }

    @Test
    fun oversizedBatchIsSplitUnderOneMegabyte() {
        initSdk()
        // 25 events of 40,000 padding characters each come to 1,000,000 characters before the
        // other fields and encryption, close to the 1 shl 20 = 1,048,576 limit. The test expects
        // the first pass to leave between 1 and 24 rows and the second pass to send the rest.
        report(*Array(25) { "sdk_big" }, big = "x".repeat(40_000))
        advanceLoop()
        waitUntil { stored().count { it == "sdk_big" } in 1..24 }
        advanceLoop()
        waitUntil { "sdk_big" !in stored() }
        assertEquals(25, uploadedEventIds().count { it == "sdk_big" })
        // Infix shl binds tighter than <, so each decrypted upload's JSON text is compared with
        // 1,048,576.
        assertTrue(server.uploads.all { it.toString().length < 1 shl 20 })
    }
}
