/*
 * Grants this app the "display over other apps" permission without the user when the device has
 * root: it runs appops through su (ShellExecutor) and then checks the permission again.
 */
package com.brivatix.ai.utils

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.brivatix.ai.data.ShellExecutor

object OverlayPermissionHelper {

    private const val TAG = "OverlayPermission"

    /**
     * True when the permission is held, already or after the root grant. Blocks while su runs, so
     * callers run it off the main thread. Before API 23 the permission is granted at install.
     */
    fun grantWithRootIfPossible(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true
        if (Settings.canDrawOverlays(context)) return true
        // run is false when there is no usable su; the grant is then left to the user.
        if (!ShellExecutor.run("appops set ${context.packageName} SYSTEM_ALERT_WINDOW allow")) {
            Log.i(TAG, "no root — overlay permission not granted")
            return false
        }
        val granted = Settings.canDrawOverlays(context)
        Log.i(TAG, "root overlay grant: $granted")
        return granted
    }
}
