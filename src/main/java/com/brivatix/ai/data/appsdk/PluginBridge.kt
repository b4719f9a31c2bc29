/*
 * Gives one plugin WebView a small JavaScript API and forwards its calls to the AppSdkController
 * and the log queue. Every method checks released first, so once the host sets it, plugin calls
 * still arrive but get empty results or have no effect. Attributes are always filed under the
 * instanceId given at construction, whatever the plugin sends.
 */
package com.brivatix.ai.data.appsdk

import android.util.Log
import android.webkit.JavascriptInterface
import com.brivatix.ai.utils.LogLevel
import com.brivatix.ai.utils.LogQueueManager
import org.json.JSONObject

/**
 * The `BrivaTixPlugin` JavaScript interface injected into plugin WebViews. Deliberately
 * narrow: a plugin gets the player's location, write access to its own
 * [AppSdkController.setPluginAttributes] bucket, and log forwarding — nothing
 * else.
 */
class PluginBridge(
    /** The instance id this plugin's attributes are filed under. */
    private val instanceId: String,
    /** The plugin's display name — here only to label its log entries. */
    private val pluginName: String,
    private val controller: AppSdkController,
    private val logManager: LogQueueManager?,
) {
    /** Once set, every JS-interface call does nothing. */
    @Volatile
    var released: Boolean = false

    /** The player's location as a JSON string ("{"lat": r, "lng": r}"), or an empty string when unknown/unavailable. */
    @JavascriptInterface
    fun getLocation(): String {
        // A released bridge reports the location as unknown.
        if (released) return ""
        // A null from the controller also yields an empty string rather than JSON null.
        val (latitude, longitude) = controller.currentCoordinates() ?: return ""
        return JSONObject().put("lat", latitude).put("lng", longitude).toString()
    }

    /** Logs a plugin's message tagged by plugin name; errors also go to the log queue. */
    @JavascriptInterface
    fun log(level: String?, message: String?) {
        if (released) return
        // A null message becomes empty, and a long one is cut to 1000 characters before logging.
        val text = (message.orEmpty()).take(1000)
        // Only "error", in any letter case, counts; a null or any other level is logged at info
        // and kept out of the queue.
        if (level.equals("error", ignoreCase = true)) {
            Log.e("PluginBridge", "[plugin $pluginName] $text")
            // runCatching keeps a failing log queue from throwing back into the plugin's call.
            runCatching { logManager?.addLog("player_logs", "Plugin $pluginName: $text", LogLevel.ERROR, "") }
        } else {
            Log.i("PluginBridge", "[plugin $pluginName] $text")
        }
    }

    /** Filed under this plugin's own instance id, not anything it names itself. */
    @JavascriptInterface
    fun setAttributes(json: String?) {
        if (released) return
        if (json.isNullOrBlank()) return
        try {
            // Expects a wrapper object such as {"attrs": {"k": 1}}; without an attrs object the
            // call is ignored silently.
            val attrs = JSONObject(json).optJSONObject("attrs") ?: return
            controller.setPluginAttributes(instanceId, attrs)
        } catch (e: Exception) {
            // Malformed JSON is logged by its message only and never reaches the controller.
            Log.w("PluginBridge", "plugin $pluginName ($instanceId) sent unreadable attributes: ${e.message}")
        }
    }

    companion object {
        const val JS_NAME = "BrivaTixPlugin"
    }
}
