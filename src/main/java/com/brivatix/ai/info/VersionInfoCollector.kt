/*
 * Builds version strings for the WebView provider, the Android release and this app. Every call
 * reads fresh from Build or the PackageManager, and the class keeps no state beyond the context it
 * uses for lookups.
 */
package com.brivatix.ai.info

import android.content.Context
import android.os.Build
import android.util.Log
import android.webkit.WebView

class VersionInfoCollector(private val context: Context) {
    companion object {
        private const val TAG = "VersionInfoCollector"
        private const val DEFAULT_WEBVIEW_VERSION = "1.2.3"
        private val WEBVIEW_PACKAGE_NAMES = listOf(
            "com.google.android.webview",
            "com.android.webview",
            "com.android.chrome"
        )
    }

    /**
     * From API 26 the platform reports the active WebView package directly; a null package or a
     * null version name gives "Unknown".
     */
    fun getWebViewVersion(): String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        WebView.getCurrentWebViewPackage()?.versionName ?: "Unknown"
    } else {
        getWebViewVersionLegacy()
    }

    private fun getWebViewVersionLegacy(): String {
        // Stops at the first package that resolves and uses the fallback constant if that
        // package's versionName is null; a lookup exception moves on to the next name.
        WEBVIEW_PACKAGE_NAMES.forEach { pkgName ->
            try {
                return context.packageManager.getPackageInfo(pkgName, 0).versionName
                    ?: DEFAULT_WEBVIEW_VERSION
            } catch (ex: Exception) {
                Log.d(TAG, "Failed to get WebView version from $pkgName", ex)
            }
        }
        return DEFAULT_WEBVIEW_VERSION
    }

    fun getAndroidVersion(): String = Build.VERSION.RELEASE

    fun getSystemVersion(): String =
        "Android Version: ${Build.VERSION.RELEASE} (SDK: ${Build.VERSION.SDK_INT})"

    fun getPlayerVersion(): String = try {
        val pInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        "Version: ${pInfo.versionName}"
    } catch (e: Exception) {
        Log.e(TAG, "Failed to get player version", e)
        "Version info not available"
    }
}
