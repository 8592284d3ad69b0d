/*
 * Finds the most recent last-known fix among the enabled location providers. It returns null when
 * there is no app context, neither location permission is granted, or no provider has a fix.
 */
package com.sy.adsdk.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import com.sy.adsdk.api.SYLocation

/** The device's newest last-known location, when location permission is granted. */
object LocationHolder {
    val lastLocation: SYLocation?
        @SuppressLint("MissingPermission")
        get() {
            val context = AppContextHolder.context ?: return null
            return try {
                // Either fine or coarse permission is enough to continue.
                if (!isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION) &&
                    !isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                ) return null
                val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
                var newest: Location? = null
                // getProviders(true) lists only the enabled providers.
                for (provider in lm.getProviders(true)) {
                    val location = lm.getLastKnownLocation(provider) ?: continue
                    // The fix with the latest time wins. For example, gps at time 1000 and network
                    // at time 2000 gives the network fix.
                    if (newest == null || location.time > newest.time) newest = location
                }
                newest?.let {
                    SYLocation(it.latitude, it.longitude, locationTime = it.time, sendProvider = it.provider)
                }
            } catch (e: Exception) {
                Logger.error(e)
                null
            }
        }

    private fun isGranted(context: Context, permission: String): Boolean =
        PermissionUtil.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}
