package com.sy.adsdk.config

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtil {
    /** Whether the active network is connected; false without a context or the permission. */
    fun isConnected(context: Context?): Boolean {
        if (context == null) return false
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.activeNetworkInfo?.isConnected == true
        } catch (e: Throwable) {
            Logger.error(e)
            false
        }
    }
}
