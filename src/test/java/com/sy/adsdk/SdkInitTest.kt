/*
 * Tests SYAdSdk.init end to end: slot_list from the config reply lands in ConfigStore and init
 * reports code 0. An event reported afterward is stored with the device id from prefs and uploaded
 * to /tracking/sl on the next loop pass.
 */
package com.sy.adsdk

import com.sy.adsdk.config.AnalyticsParams
import com.sy.adsdk.config.ConfigStore
import com.sy.adsdk.config.EventReporter
import com.sy.adsdk.config.PrefUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test

class SdkInitTest : SdkTestBase() {

    @Test
    fun initAppliesConfigStoresAndUploadsEvents() {
        val slots = JSONArray().put(JSONObject().put("slot_id", "7"))
        // The init callback must receive 0 with this config.
        assertEquals(0, initSdk(JSONObject().put("slot_list", slots)))
        assertEquals("7", ConfigStore.getInstance().slots.single().getString("slot_id"))

        EventReporter.instance.reportEvent("sdk_test_event", AnalyticsParams().apply { slotId = "7" })
        // The event is stored on the event thread, so it is drained before the database is read.
        drainEventLoop()
        val deviceId = PrefUtil.instance.get(app, "deviceId", "") as String
        val (_, args) = storedEvents().first { it.first == "sdk_test_event" }
        assertEquals(deviceId, args.getString("deviceid"))

        advanceLoop()
        waitUntil { "sdk_test_event" in uploadedEventIds() }
        assertNotNull(server.requests.firstOrNull { it.path == "/tracking/sl?appid=1001" })
    }
}
