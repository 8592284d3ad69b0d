/*
 * Caches the active network's type in connType, which changes only when refresh runs. It is -1
 * before the first refresh, without an app context, without an active network, or when the lookup
 * throws.
 */
package com.sy.adsdk.config

import android.content.Context
import android.net.ConnectivityManager

/** The type of the active network (ConnectivityManager.TYPE_*), -1 when there is none. */
class NetConnectObserve private constructor() {

    companion object {
        private val instance = NetConnectObserve()

        fun getInstance() = instance
    }

    @Volatile
    var connType: Int = -1
        private set

    fun refresh() {
        connType = try {
            val cm = AppContextHolder.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            cm?.activeNetworkInfo?.type ?: -1
        } catch (e: Throwable) {
            Logger.error(e)
            -1
        }
    }
}
