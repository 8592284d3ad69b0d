/*
 * Reads the host app's package name, version, label and first-install time, and the version of the
 * HMS core package, from PackageManager. Each getter returns "" or 0 when the context is null or
 * the lookup throws. Each logs the failure, except the HMS lookup.
 */
package com.sy.adsdk.config

import android.content.Context

/** Facts about the host app and installed packages, read from PackageManager. */
object AppInfo {
    private const val HMS_PACKAGE = "com.huawei.hwid"

    fun getPackageName(context: Context?): String = try {
        context?.packageName ?: ""
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    fun getVersionName(context: Context?): String = try {
        context?.let { it.packageManager.getPackageInfo(it.packageName, 0).versionName } ?: ""
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    fun getAppName(context: Context?): String = try {
        context?.let { it.applicationInfo.loadLabel(it.packageManager).toString() } ?: ""
    } catch (e: Exception) {
        Logger.error(e)
        ""
    }

    /**
     * A missing HMS package throws NameNotFoundException, an expected case, so nothing is logged.
     */
    fun getHmsVersion(context: Context?): String = try {
        context?.packageManager?.getPackageInfo(HMS_PACKAGE, 0)?.versionName ?: ""
    } catch (e: Exception) {
        ""
    }

    /**
     * firstInstallTime is in milliseconds since the epoch.
     */
    fun getInstallTime(context: Context?): Long = try {
        context?.let { it.packageManager.getPackageInfo(it.packageName, 0).firstInstallTime } ?: 0L
    } catch (e: Exception) {
        Logger.error(e)
        0L
    }
}
