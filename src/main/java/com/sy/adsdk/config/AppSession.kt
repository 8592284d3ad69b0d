/*
 * getOAID looks up the Play services advertising id client by reflection, so the SDK needs no
 * compile-time dependency on it. The first non-empty id is cached for the life of the process.
 */
package com.sy.adsdk.config

import android.content.Context

/** The advertising id, read by reflection from Google Play services when present. */
object AppSession {
    private const val CLIENT_CLASS = "com.google.android.gms.ads.identifier.AdvertisingIdClient"

    @Volatile
    private var cachedId: String = ""

    fun getOAID(context: Context?): String {
        // Only a non-empty id is cached, so after a failure or an empty result the next call tries
        // again.
        cachedId.let { if (it.isNotEmpty()) return it }
        if (context == null) return ""
        return try {
            // Any failure, including a missing class or a call on the main thread, is caught and
            // gives "".
            val info = Class.forName(CLIENT_CLASS)
                .getMethod("getAdvertisingIdInfo", Context::class.java)
                .invoke(null, context) ?: return ""
            val id = info.javaClass.getMethod("getId").invoke(info) as? String ?: ""
            if (id.isNotEmpty()) cachedId = id
            id
        } catch (e: Throwable) {
            ""
        }
    }
}
