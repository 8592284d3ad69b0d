package com.sy.adsdk.config

import android.text.TextUtils
import org.json.JSONObject

/** The config in force, and the event config read into EventBlacklist and AdFilter. */
object ConfigStore {
    @Volatile
    var platforms: List<JSONObject> = emptyList()
        private set

    @Volatile
    var slots: List<JSONObject> = emptyList()
        private set

    @Volatile
    var current: ConfigEntity? = null
        private set

    fun getInstance(): ConfigStore = this

    fun setPlatforms(list: List<JSONObject>) {
        platforms = list
    }

    fun setSlots(list: List<JSONObject>) {
        slots = list
    }

    fun save(entity: ConfigEntity) {
        current = entity
    }

    /** The config of the ad slot [slotId], null when the config lists none. */
    fun findSlot(slotId: String?): JSONObject? = slots.firstOrNull { it.optString("slot_id") == slotId }

    fun saveEventConfig(text: String?) {
        if (TextUtils.isEmpty(text)) return
        try {
            val json = JSONObject(text!!)
            EventBlacklist.getInstance().update(json)
            AdFilter.update(json)
        } catch (e: Throwable) {
            Logger.error(e)
        }
    }
}
