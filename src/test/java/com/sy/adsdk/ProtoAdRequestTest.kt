/*
 * Tests the protobuf bid reply that applies when the event config sets useRetryRequest. Each test
 * starts the SDK and turns the switch on, and afterward the config is reset so that other tests
 * get JSON handling. reply() writes a message whose field 1 is the code, field 2 the ttl in
 * seconds, and repeated field 3 an ad message with the ad id in field 1 and 1 in field 2.
 */
package com.sy.adsdk

import com.google.protobuf.CodedOutputStream
import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.config.ConfigStore
import com.sy.adsdk.config.DeviceIdCache
import java.io.ByteArrayOutputStream
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ProtoAdRequestTest : SdkTestBase() {
    /**
     * CodedOutputStream buffers its output, so flush is needed before the bytes are read.
     */
    private fun bytes(write: (CodedOutputStream) -> Unit): ByteArray {
        val buffer = ByteArrayOutputStream()
        CodedOutputStream.newInstance(buffer).apply(write).flush()
        return buffer.toByteArray()
    }

    /** A reply: code 0, [ttl] s, ads [ids]. */
    private fun reply(ttl: Long, vararg ids: String) = server.reply("/bid", MockResponse().setBody(Buffer().write(bytes { out ->
        out.writeInt32(1, 0)
        out.writeInt64(2, ttl)
        // Each nested ad message is written as a length-delimited byte field.
        for (id in ids) out.writeByteArray(3, bytes { it.writeString(1, id); it.writeInt32(2, 1) })
    })))

    @Before
    fun switchOn() {
        initSdk()
        ConfigStore.getInstance().saveEventConfig("""{"useRetryRequest":true}""")
    }

    @After
    fun switchOff() = ConfigStore.getInstance().saveEventConfig("{}")

    @Test
    fun switchOnReadsProtobufReply() {
        reply(60, "p1", "p2")
        // A ttl of 60 s becomes an expiry 60000 ms ahead.
        bidAds(server, DeviceIdCache.deviceId, 60000, "p1", "p2")
        waitUntil { storedEvents().filter { it.first == "sdk_ad_resp_suc" }.map { it.second.get("ad_id") } == listOf("p1", "p2") }
    }

    @Test
    fun ttlZeroIsTwoHoursAndNotProtobufIsJsonError() {
        reply(0, "p1")
        // A ttl of 0 must give an expiry 7200000 ms ahead.
        bidAds(server, DeviceIdCache.deviceId, 7200000, "p1")
        // With the switch on, a body that is not protobuf ends with the JSON error code.
        server.reply("/bid", "not proto")
        assertEquals(AdError.ERROR_REQUEST_AD_JSON_EXCEPTION.first, bidError())
    }
}
