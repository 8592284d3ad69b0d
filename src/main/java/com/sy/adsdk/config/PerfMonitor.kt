package com.sy.adsdk.config

import java.util.concurrent.ConcurrentHashMap

/** The last request cost of each ad code. */
object PerfMonitor {

    class Recorder {
        val costs: MutableMap<String, Long> = ConcurrentHashMap()

        fun record(item: AdItem, cost: Long) {
            costs[item.adConfig?.adCodeId ?: ""] = cost
        }
    }

    @JvmField
    val recorder = Recorder()
}
