package com.sy.adsdk.config

import android.content.Context
import com.sy.adsdk.api.internal.AdCodeConfig
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The daily request cap of each ad code, counted in preferences that start again each day. */
object FrequencyControl {
    private const val PREFS = "syad_frequency"

    class DayCount(val requestCount: Int, val showCount: Int, val allowed: Boolean)

    /** Counts this request; not allowed once the slot's "day_req_limit" (0: none) was reached. */
    @Synchronized
    fun check(context: Context?, adConfig: AdCodeConfig): DayCount {
        val prefs = PrefUtil.instance
        val today = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
        if (prefs.get(context, "day", "", PREFS) != today) {
            context?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.clear()?.putString("day", today)?.commit()
        }
        val requested = prefs.get(context, "req_${adConfig.adCodeId}", 0, PREFS) as Int
        val shown = prefs.get(context, "show_${adConfig.adCodeId}", 0, PREFS) as Int
        val limit = ConfigStore.getInstance().findSlot(adConfig.slotId)?.optInt("day_req_limit") ?: 0
        val allowed = limit <= 0 || requested < limit
        prefs.put(context, "req_${adConfig.adCodeId}", requested + 1, PREFS, true)
        return DayCount(requested + 1, shown, allowed)
    }
}
