/*
 * Checks a permission for this process's pid and uid through Context.checkPermission.
 */
package com.sy.adsdk.config

import android.content.Context
import android.os.Process

object PermissionUtil {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this app. */
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
