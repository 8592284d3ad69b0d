/*
 * Tests the bid path against the local test server. bid() builds a BidRequest for app 1001, slot
 * 2001 and ad code c1, and blocks until its callback puts either the ad list or the AdError into a
 * queue. bidAds reads the last /bid request the server recorded, gunzips and decrypts its body to
 * get req_id, and checks every returned ad against it. Each test sets the /bid reply first, then
 * bids, then waits for or drains the event thread before reading stored events.
 */
package com.sy.adsdk

import com.sy.adsdk.api.SYAdInitConfig
import com.sy.adsdk.api.ad.AdError
import com.sy.adsdk.api.internal.AdCodeConfig
import com.sy.adsdk.api.internal.AdLoadParams
import com.sy.adsdk.api.internal.AdLoadParamsExt
import com.sy.adsdk.config.*
import com.sy.adsdk.stub.StandInServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import okhttp3.mockwebserver.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test

/** BidRequest(...).requestAd for slot 2001, ad code c1: the ads or the AdError it ends with. */
internal fun bid(): Any {
    // A queue carries the single value, list or error, from the callback thread to the test
    // thread; poll gives null after 10 s and the !! turns that into a test failure.
    val q = LinkedBlockingQueue<Any>()
    BidRequest(SYAdInitConfig("1001", SdkTestBase.SECRET), AdLoadParamsExt(AdLoadParams("2001"), AdCodeConfig(1, "2001", "c1", 1)))
        .requestAd(object : BidRequest.AdRequestCallback {
            override fun onSuccess(ads: List<AdItemBase>) = q.put(ads)
            override fun onError(error: AdError) = q.put(error)
        })
    return q.poll(10, TimeUnit.SECONDS)!!
}

/**
 * Throws ClassCastException when the bid succeeded, so it is only used where an error is expected.
 */
internal fun bidError() = (bid() as AdError).code

/** Bids and checks that ads [ids] came with the sent request's ids, device id, count and expiry. */
internal fun bidAds(server: StandInServer, deviceId: Any?, ttl: Long, vararg ids: String): List<AdItem> {
    // Taken before bidding, so expireTime - t covers the TTL plus the round trip.
    val t = System.currentTimeMillis()
    val ads = (bid() as List<*>).map { it as AdItem }
    // The latest /bid request is the one this bid sent, since bids here run one at a time.
    val sent = server.requests.last { it.path!!.startsWith("/bid") }
    assertEquals("/bid?mid=1001", sent.path)
    val body = GZIPInputStream(sent.body.inputStream()).reader().readText()
    // The body is gzip over encrypted JSON; decrypting with the app secret gives the request whose
    // req_id each ad must echo.
    val reqId = JSONObject(AdEncryptionUtils.decrypt(body, SdkTestBase.SECRET, true)).getString("req_id")
    assertEquals(ids.toList(), ads.map { it.adId })
    for (ad in ads) {
        assertEquals(reqId, ad.requestId)
        assertEquals(reqId, ad.clientRequestId)
        assertEquals(deviceId, ad.deviceId)
        assertEquals("c1", ad.adConfig.adCodeId)
        assertEquals(1, ad.requestCount)
        // Allows up to 5000 ms of slack: with ttl 60000 an offset from 60000 to 65000 passes.
        assertTrue(ad.expireTime - t in ttl..ttl + 5000)
    }
    return ads
}

class BidRequestTest : SdkTestBase() {
    /**
     * The ttl of 60000 here is what bidAds callers then pass as the expected expiry offset.
     */
    private fun reply(vararg ads: JSONObject, code: Int = 0) =
        server.reply("/bid", JSONObject().put("code", code).put("ttl", 60000).put("ads", JSONArray(ads)).toString())

    /**
     * openFlag drives the allow_call_remote_open preference: the tests expect 1 to set it true and
     * 2 to set it false.
     */
    private fun ad(id: String, flag: Int = 0) = JSONObject().put("adId", id).put("adType", 1).put("packageName", "com.x").put("openFlag", flag)

    private fun events(id: String, key: String) = storedEvents().filter { it.first == id }.map { it.second.get(key) }

    private fun openAllowed() = PrefUtil.instance.get(app, "allow_call_remote_open", false)

    @Test
    fun requestAdDeliversEachAdWithItsFields() {
        initSdk()
        reply(ad("a1", 1), ad("a2"))
        bidAds(server, PrefUtil.instance.get(app, "deviceId", ""), 60000, "a1", "a2")
        // The preference may be written after the callback returns, so it is polled rather than
        // asserted at once.
        waitUntil { openAllowed() == true }
        waitUntil { events("sdk_ad_resp_suc", "ad_id") == listOf("a1", "a2") }
        assertEquals(listOf("c1"), events("sdk_ad_req", "adCodeId"))
    }

    @Test
    fun encryptedReplyIsDecryptedAndFlagTwoForbidsOpen() {
        initSdk()
        // Preset to true so that the wait below shows flag 2 turning it off, not a default.
        PrefUtil.instance.put(app, "allow_call_remote_open", true)
        val text = JSONObject().put("code", 0).put("ttl", 60000).put("ads", JSONArray().put(ad("e1", 2))).toString()
        // With X-Ads-Enc: 1 the body is the encrypted text of an ordinary JSON reply.
        server.reply("/bid", MockResponse().addHeader("X-Ads-Enc", "1").setBody(AdEncryptionUtils.encrypt(text, SECRET)))
        bidAds(server, DeviceIdCache.deviceId, 60000, "e1")
        waitUntil { openAllowed() == false }
    }

    @Test
    fun failedRepliesEndInOnErrorWithTheirCodes() {
        initSdk()
        // A nonzero server code comes back as the error code itself, even with ads present.
        reply(ad("a1"), code = 5001)
        assertEquals(5001, bidError())
        // Code 0 but no ads.
        reply()
        assertEquals(AdError.ERROR_REQUEST_AD_EMPTY.first, bidError())
        // A body marked encrypted that decryption rejects.
        server.reply("/bid", MockResponse().addHeader("X-Ads-Enc", "1").setBody("bm90IGl0"))
        assertEquals(AdError.ERROR_REQUEST_AD_DECRYPT.first, bidError())
        server.reply("/bid", "not json")
        assertEquals(AdError.ERROR_REQUEST_AD_JSON_EXCEPTION.first, bidError())
        // The filter on package com.x blocks both ads, because ad() gives every ad that package
        // name.
        ConfigStore.getInstance().saveEventConfig("""{"filterEnabled":true,"filterKeys":["com.x"]}""")
        reply(ad("a1"), ad("a2"))
        assertEquals(AdError.ERROR_REQUEST_AD_HAP_BLOCK.first, bidError())
        ConfigStore.getInstance().saveEventConfig("{}")
        // Points one bid server name at an address where the connection is expected to fail, so
        // the request itself fails.
        SdkConfigHolder.serverUrls["aHR0cHM6Ly9iaWQuYWRiaWRpbmcuY29t"] = "http://127.0.0.1:1"
        bidError()
        // Failure events are stored on the event thread; draining it makes all six readable.
        drainEventLoop()
        // One code per failed bid above, in order; only the network failure also adds an
        // sdk_api_call_fail.
        assertEquals(listOf(5001, 440003, 440004, 440005, 440006, 410002), events("sdk_ad_resp_fail", "errorCode"))
        assertEquals(listOf(410002), events("sdk_api_call_fail", "code"))
    }

    @Test
    fun dailyCapStopsRequestsOfTheAdCode() {
        // A daily limit of one request for slot 2001.
        initSdk(JSONObject().put("slot_list", JSONArray().put(JSONObject().put("slot_id", "2001").put("day_req_limit", 1))))
        reply(ad("a1"))
        assertTrue(bid() is List<*>)
        assertEquals(AdError.ERROR_REQUEST_FC.first, bidError())
        // The capped bid never reaches the server: only the first bid is recorded.
        assertEquals(1, server.requests.count { it.path!!.startsWith("/bid") })
        drainEventLoop()
        assertEquals(listOf(440002), events("sdk_ad_resp_fail", "errorCode"))
    }
}
