/*
 * Reads and writes SharedPreferences files by name. A null or empty name uses the SDK's default
 * file. get picks the typed getter from the runtime type of the default. put picks the typed
 * setter from the value's type, and a null value removes the key.
 */
package com.sy.adsdk.config

import android.content.Context
import android.content.SharedPreferences

/** The SDK's SharedPreferences; a value is read by the type of its default. */
class PrefUtil {

    companion object {
        @JvmField
        val instance = PrefUtil()

        private const val DEFAULT_NAME = "syad_prefs"
    }

    private fun prefs(context: Context, name: String?): SharedPreferences =
        context.getSharedPreferences(if (name.isNullOrEmpty()) DEFAULT_NAME else name, Context.MODE_PRIVATE)

    @JvmOverloads
    fun get(context: Context?, key: String, default: Any?, name: String? = null): Any? {
        // Without a context, or when the key is absent, the default is returned unchanged.
        if (context == null) return default
        val sp = prefs(context, name)
        if (!sp.contains(key)) return default
        // For example, a default of 0 reads with getInt. SharedPreferences throws
        // ClassCastException if the stored value has another type. A null default reads as a
        // String.
        return when (default) {
            is Boolean -> sp.getBoolean(key, default)
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            else -> sp.getString(key, default as String?)
        }
    }

    @JvmOverloads
    fun put(context: Context?, key: String, value: Any?, name: String? = null, commit: Boolean = false) {
        if (context == null) return
        val editor = prefs(context, name).edit()
        when (value) {
            null -> editor.remove(key)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        // commit writes synchronously and blocks the caller; apply writes in the background.
        if (commit) editor.commit() else editor.apply()
    }
}
