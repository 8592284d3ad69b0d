package com.sy.adsdk.config

import org.json.JSONArray
import org.json.JSONObject

/** The SDK config that the config server gives. */
class ConfigEntity(data: JSONObject) {
    val dataObject: JSONObject? = data
    var deviceId: String? = null

    /** The ad platforms, from the config's "platform_list". */
    val platformListConfig: List<JSONObject> = objects(data.optJSONArray("platform_list"))

    /** The ad slots, from the config's "slot_list". */
    val slotListConfig: List<JSONObject> = objects(data.optJSONArray("slot_list"))

    fun getBoolean(key: String, default: Boolean): Boolean = dataObject?.optBoolean(key, default) ?: default

    private fun objects(array: JSONArray?): List<JSONObject> =
        if (array == null) emptyList() else (0 until array.length()).mapNotNull { array.optJSONObject(it) }
}
