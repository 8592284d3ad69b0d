package com.sy.adsdk.config

import org.json.JSONObject

/** The ad filter keys that the event config lists under "filterKeys". */
object AdFilter {
    @Volatile
    private var keys: Set<String> = emptySet()

    fun matches(key: String?): Boolean = key != null && key in keys

    fun update(eventConfig: JSONObject) {
        val list = eventConfig.optJSONArray("filterKeys")
        keys = if (list == null) emptySet() else (0 until list.length()).map { list.optString(it) }.toSet()
    }
}
