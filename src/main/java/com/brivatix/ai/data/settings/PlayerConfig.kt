/*
 * Holds the most recently applied Setting in memory and derives the player's feature flags and
 * download policy from it. update replaces that Setting, notifies the onUpdate listener, and
 * copies the launch-on-boot flag and logo URL into private shared preferences, which launchOnBoot
 * and logoUrl read back. downloadsAllowed combines data-saving mode, the schedule windows and the
 * connection restriction, and checks the active network through activeTransport.
 */
package com.brivatix.ai.data.settings

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import com.brivatix.ai.domain.Setting
import java.util.Calendar

object PlayerConfig {

    /**
     * Volatile so that a Setting replaced by update is seen at once by readers on other threads;
     * only update can replace it.
     */
    @Volatile var current: Setting = Setting()
        private set

    /** Invoked with each freshly applied [Setting]. */
    @Volatile var onUpdate: ((Setting) -> Unit)? = null

    @Volatile var onApplied: ((Setting, ConfigurationReport.Facts) -> Unit)? = null

    private const val PREFS = "brivatix.player.config"
    private const val KEY_LAUNCH_ON_BOOT = "launch_on_boot"
    private const val KEY_LOGO_URL = "logo_url"

    /**
     * Each flag is true only when its field is explicitly true; null and false both read as off.
     */
    val disableTransitions: Boolean get() = current.disable_transitions == true
    val safeVideoMode: Boolean get() = current.safe_video_mode == true
    val hideHelpfulMessages: Boolean get() = current.hide_no_campaign_messages == true
    val legacyWebView: Boolean get() = current.use_html5_webview == true
    val dataSaving: Boolean get() = current.content_update_interval?.data_saving_mode == true

    /**
     * A blank, non-numeric or non-positive interval gives null. Positive values are raised to at
     * least 60, so "30" becomes 60 and " 300 " stays 300.
     */
    val syncIntervalSeconds: Int?
        get() = current.content_update_interval?.interval?.trim()?.toIntOrNull()?.takeIf { it > 0 }?.coerceAtLeast(60)

    /** Whether the player may auto-launch the app on boot; defaults to true when unspecified. */
    fun launchOnBoot(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_LAUNCH_ON_BOOT, true)

    /** The stored logo URL, or null when no http(s) logo URL is set. */
    fun logoUrl(context: Context): String? {
        val url = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_LOGO_URL, null)
        return url?.takeIf { it.startsWith("http", ignoreCase = true) }
    }

    /**
     * Whether downloading content is allowed right now, per [Setting.content_update_interval]. Data-saving mode blocks
     * all downloads; the schedule restricts them to the allowed windows; the download restriction limits them to the
     * current connection type. [now] is the moment at which the schedule is evaluated.
     */
    fun downloadsAllowed(context: Context, now: Calendar = Calendar.getInstance()): Boolean {
        val cui = current.content_update_interval ?: return true   // no policy configured
        if (cui.data_saving_mode == true) return false
        // An empty window list means no time restriction; otherwise now must fall inside one of
        // the parsed windows.
        val windows = ScheduleWindow.parse(cui.schedule)
        if (windows.isNotEmpty() && !ScheduleWindow.isInsideAny(windows, now)) return false
        // The restriction text is trimmed and lowercased, so " WiFi " matches. Any other value,
        // including null, places no limit on the connection.
        return when (cui.download_restrictions?.trim()?.lowercase()) {
            "wifi" -> activeTransport(context) == NetworkCapabilities.TRANSPORT_WIFI
            "wired" -> activeTransport(context) == NetworkCapabilities.TRANSPORT_ETHERNET
            else -> true
        }
    }

    /** The transport of the active network (Wi-Fi / Ethernet / Cellular …), or null when offline/unknown. */
    @Suppress("DEPRECATION")
    private fun activeTransport(context: Context): Int? {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val network = cm.activeNetwork ?: return null
            val caps = cm.getNetworkCapabilities(network) ?: return null
            // When several transports are present, the first in this list wins: Ethernet before
            // Wi-Fi before Cellular. Other transports give null and so fail both restrictions.
            listOf(
                NetworkCapabilities.TRANSPORT_ETHERNET,
                NetworkCapabilities.TRANSPORT_WIFI,
                NetworkCapabilities.TRANSPORT_CELLULAR,
            ).firstOrNull { caps.hasTransport(it) }
        } else {
            // Before API 23, the legacy network type is mapped onto the same NetworkCapabilities
            // constants, so callers compare against a single set.
            when (cm.activeNetworkInfo?.type) {
                ConnectivityManager.TYPE_WIFI -> NetworkCapabilities.TRANSPORT_WIFI
                ConnectivityManager.TYPE_ETHERNET -> NetworkCapabilities.TRANSPORT_ETHERNET
                ConnectivityManager.TYPE_MOBILE -> NetworkCapabilities.TRANSPORT_CELLULAR
                else -> null
            }
        }
    }

    /** Apply a freshly fetched [config]; null keeps defaults (no flags set). */
    fun update(context: Context, config: Setting?) {
        val resolved = config ?: Setting()
        current = resolved
        onUpdate?.invoke(resolved)
        val editor = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        editor.putBoolean(KEY_LAUNCH_ON_BOOT, resolved.launch_on_boot ?: true)
        val logo = resolved.logo
        // The stored logo URL is cleared when the logo is flagged for removal or has no URL; apply
        // writes the preferences asynchronously.
        if (logo?.remove == true || logo?.url.isNullOrBlank()) editor.remove(KEY_LOGO_URL) else editor.putString(KEY_LOGO_URL, logo?.url)
        editor.apply()
    }
}
