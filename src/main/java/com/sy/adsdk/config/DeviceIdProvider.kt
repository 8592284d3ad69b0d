/*
 * Each getter reads one identifier from Android: the secure-settings id, the advertising id, the
 * IMEI or the build serial. Each returns "" when the context is null, a permission is missing, or
 * the call throws. getUserAgent reads the JVM's http.agent property instead.
 */
package com.sy.adsdk.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager

/** Device identifiers, each read from Android and empty where unavailable. */
object DeviceIdProvider {
    @SuppressLint("HardwareIds")
    fun getM0r(context: Context?): String = try {
        context?.let { Settings.Secure.getString(it.contentResolver, Settings.Secure.ANDROID_ID) } ?: ""
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    fun getM1r(context: Context?): String = AppSession.getOAID(context)

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getM2r(context: Context?, slot: Int?): String {
        if (context == null) return ""
        return try {
            // The READ_PHONE_STATE check runs first, so a missing permission gives "" rather than
            // a SecurityException.
            val granted = PermissionUtil.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) return ""
            // slot picks a SIM slot for getImei; null uses the default.
            val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager ?: return ""
            (if (slot != null) tm.getImei(slot) else tm.imei) ?: ""
        } catch (e: Exception) {
            Logger.error(e)
            ""
        }
    }

    @SuppressLint("MissingPermission", "HardwareIds")
    fun getM4r(): String = try {
        // Build.getSerial throws SecurityException without phone-state permission, which the catch
        // turns into ""; Build.UNKNOWN maps to "" as well.
        val serial: String? = Build.getSerial()
        if (serial == null || serial == Build.UNKNOWN) "" else serial
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    @Suppress("UNUSED_PARAMETER")
    fun getUserAgent(context: Context?): String = System.getProperty("http.agent") ?: ""
}
