/*
 * Gathers one event's fields: the named fields, plus free-form extras added through put. paramMap
 * merges both into a single ordered map, with the set named fields first in fixed order, then the
 * extras, leaving every null out.
 */
package com.sy.adsdk.config

import java.util.concurrent.ConcurrentHashMap

/** The parameters of one event; [paramMap] holds those that are set, each under its own name. */
class AnalyticsParams {
    @JvmField var eventId: String? = null
    @JvmField var bidType: Int? = null
    @JvmField var slotId: String? = null
    @JvmField var adCodeId: String? = null
    @JvmField var requestId: String? = null
    @JvmField var clientRequestId: String? = null
    @JvmField var installed: Any? = null
    @JvmField var mediaRequestId: String? = null
    @JvmField var errorCode: Int? = null
    @JvmField var errorMsg: String? = null
    @JvmField var respCostMs: Long? = null
    @JvmField var api: String? = null
    @JvmField var apiUrl: String? = null
    @JvmField var duration: Long? = null
    @JvmField var costTime: Long? = null
    @JvmField var code: Int? = null
    @JvmField var data: String? = null

    /**
     * ConcurrentHashMap rejects null values, which is why put skips them.
     */
    private val extra = ConcurrentHashMap<String, Any>()

    fun put(key: String, value: Any?) {
        if (value != null) extra[key] = value
    }

    /**
     * Returns a new map on each call; for example, slotId "2001" plus put("ad_id", "j1") gives
     * {slotId=2001, ad_id=j1}.
     */
    fun paramMap(): MutableMap<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        val fields = listOf(
            "eventId" to eventId, "bidType" to bidType, "slotId" to slotId, "adCodeId" to adCodeId,
            "requestId" to requestId, "clientRequestId" to clientRequestId, "installed" to installed,
            "mediaRequestId" to mediaRequestId, "errorCode" to errorCode, "errorMsg" to errorMsg,
            "respCostMs" to respCostMs, "api" to api, "apiUrl" to apiUrl, "duration" to duration,
            "costTime" to costTime, "code" to code, "data" to data
        )
        for ((name, value) in fields) {
            if (value != null) map[name] = value
        }
        // Extras go in last, so an extra with the same name as a named field overwrites it.
        map.putAll(extra)
        return map
    }
}
