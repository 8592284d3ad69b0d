/*
 * Routes every log call to debug, warn or error. Nothing is written unless enabled is set to true.
 * isDebug and isDev both just mirror enabled.
 */
package com.sy.adsdk.config

import android.util.Log

/** The SDK's log: writes to android.util.Log only while [enabled]. */
object Logger {
    private const val TAG = "SYAdSdk"

    @JvmField
    @Volatile
    var enabled = false

    @JvmField
    val instance: Logger = this

    val isDebug: Boolean
        get() = enabled

    val isDev: Boolean
        get() = enabled

    fun getInstance(): Logger = this

    fun dev(msg: String) = debug(TAG, msg)

    fun log(msg: String) = debug(TAG, msg)

    fun log(tag: String, msg: String) = debug(tag, msg)

    fun log(e: Throwable) = error(e)

    fun logError(e: Throwable) = error(e)

    fun debug(msg: String) = debug(TAG, msg)

    fun debug(tag: String, msg: String) {
        // An empty tag falls back to the SDK tag.
        if (enabled) Log.d(tag.ifEmpty { TAG }, msg)
    }

    fun warn(msg: String) {
        if (enabled) Log.w(TAG, msg)
    }

    fun error(e: Throwable) {
        // A null message is replaced by the exception's toString.
        if (enabled) Log.e(TAG, e.message ?: e.toString(), e)
    }
}
