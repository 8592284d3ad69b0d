/*
 * Reads OS, screen, carrier, build and boot facts as Android reports them. Most getters that can
 * fail log the failure and return 0 or "". getStartupTime and getInitTime turn elapsed-clock times
 * into wall-clock milliseconds.
 */
package com.sy.adsdk.config

import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Process
import android.os.SystemClock
import android.telephony.TelephonyManager
import java.io.File

/** Device, screen and build facts as Android reports them. */
object DeviceInfo {
    fun getOsVersion(): String = Build.VERSION.RELEASE ?: ""

    /**
     * Returns 0 when there is no context or the read fails, 2 for large or xlarge screens, and 1
     * otherwise.
     */
    fun getDeviceType(context: Context?): Int {
        if (context == null) return 0
        return try {
            // The mask isolates the size bits, whose values rise from small to xlarge, so >= LARGE
            // covers both large and xlarge.
            val size = context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
            if (size >= Configuration.SCREENLAYOUT_SIZE_LARGE) 2 else 1
        } catch (e: Exception) {
            Logger.error(e)
            0
        }
    }

    fun getScreenWidth(context: Context?): Int = try {
        context?.resources?.displayMetrics?.widthPixels ?: 0
    } catch (e: Exception) {
        Logger.error(e)
        0
    }

    fun getScreenHeight(context: Context?): Int = try {
        context?.resources?.displayMetrics?.heightPixels ?: 0
    } catch (e: Exception) {
        Logger.error(e)
        0
    }

    fun getDpi(context: Context?): Int = try {
        context?.resources?.displayMetrics?.densityDpi ?: 0
    } catch (e: Exception) {
        Logger.error(e)
        0
    }

    fun getCarrier(context: Context?): String = try {
        val tm = context?.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        tm?.networkOperatorName ?: ""
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    fun getBrand(): String = Build.BRAND ?: ""

    fun getModel(): String = Build.MODEL ?: ""

    /**
     * The kernel gives boot_id a new value on each boot; a failed read logs and gives "".
     */
    fun getBootMark(): String = try {
        File("/proc/sys/kernel/random/boot_id").readText().trim()
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    fun getUpdateMark(): String = Build.VERSION.INCREMENTAL ?: ""

    /**
     * Build.TIME is in milliseconds since the epoch, returned as text.
     */
    fun getCompileTime(): String = Build.TIME.toString()

    /**
     * Boot time on the wall clock; for example, now = 1,000,000 and elapsedRealtime = 400,000
     * gives 600,000.
     */
    fun getStartupTime(): Long = System.currentTimeMillis() - SystemClock.elapsedRealtime()

    /**
     * Process start time on the wall clock; for example, elapsed 400,000, process start 390,000
     * and now 1,000,000 give an age of 10,000 and a result of 990,000.
     */
    fun getInitTime(): Long =
        System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())
}
