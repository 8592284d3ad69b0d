/*
 * Builds from an ad plus its id, or from the ad's JSON, whose "adId" gives the id. run copies the
 * ad's slot, ids and timings into AnalyticsParams and reports them through EventReporter.
 */
package com.sy.adsdk.config

import org.json.JSONObject

/** Reports an ad's "sdk_ad_resp_suc" event, run on EventLoop. */
class AdCreatedEvent(private val item: AdItemBase, private val adId: String?) : Runnable {

    /**
     * optString gives "" when "adId" is absent, never null.
     */
    constructor(item: AdItemBase, json: JSONObject) : this(item, json.optString("adId"))

    override fun run() {
        val params = AnalyticsParams()
        item.adConfig?.let {
            params.bidType = it.bidType
            params.slotId = it.slotId
            params.adCodeId = it.adCodeId
        }
        params.requestId = item.requestId
        params.clientRequestId = item.clientRequestId
        params.mediaRequestId = item.mediaRequestId
        params.respCostMs = item.totalCost
        // put drops nulls, but these costs are primitive longs, so both are always sent.
        params.put("network_cost", item.networkCost)
        params.put("response_cost", item.responseCost)
        params.put("ad_id", adId)
        EventReporter.instance.reportEvent("sdk_ad_resp_suc", params)
    }
}
