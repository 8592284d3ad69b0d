/*
 * Holds the event config's blacklist of event ids and four boolean switches. update replaces all
 * of them from one JSON object. Each field is assigned separately, so a reader running during
 * update can see some new values and some old ones.
 */
package com.sy.adsdk.config

import org.json.JSONObject

/** The switches of the event config, each read under its own name. */
object EventBlacklist {
    @Volatile
    private var blacklist: Set<String> = emptySet()

    @JvmField @Volatile var useRetryRequest = false
    @JvmField @Volatile var useHttp = false
    @JvmField @Volatile var httpOptimize = false
    @JvmField @Volatile var filterEnabled = false

    @JvmStatic
    fun getInstance(): EventBlacklist = this

    fun isBlacklisted(eventId: String): Boolean = eventId in blacklist

    fun update(eventConfig: JSONObject) {
        val ids = eventConfig.optJSONArray("blacklist")
        // A missing "blacklist" array empties the set, and optString gives the text form of items
        // that are not strings. Duplicate ids collapse into one entry.
        blacklist = if (ids == null) emptySet() else (0 until ids.length()).map { ids.optString(it) }.toSet()
        // optBoolean returns false for a missing key, so every switch is reset on each update.
        useRetryRequest = eventConfig.optBoolean("useRetryRequest")
        useHttp = eventConfig.optBoolean("useHttp")
        httpOptimize = eventConfig.optBoolean("httpOptimize")
        filterEnabled = eventConfig.optBoolean("filterEnabled")
    }
}
