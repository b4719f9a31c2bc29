/*
 * Exposes one object to a campaign page's JavaScript so the page can read the viewport size, fetch
 * a small JSON playback description, speak text and ask for the current campaign to stop. Each
 * method only delegates to what the constructor supplied: the size lambdas, the TTS engine under
 * this bridge's owner key, the stop callback and stored preferences. Methods marked
 * @JavascriptInterface are called on a WebView background thread, not the UI thread, so the
 * supplied lambdas and callback run there too.
 */
package com.brivatix.ai.data.webapp

import android.util.Log
import android.webkit.JavascriptInterface

import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.tts.PlayerTtsEngine

import org.json.JSONObject

/**
 * Bridge exposed to campaign web pages under [JS_NAME]: viewport size,
 * playback info, text-to-speech and a way to stop the current campaign.
 */
class SignageJsBridge(
    private val tts: PlayerTtsEngine,
    private val prefs: SharedPrefsHelper,
    private val viewportWidth: () -> Int,
    private val viewportHeight: () -> Int,
    private val onStopCampaign: () -> Unit,
    /** Owner key for this WebView's TTS speech — see [PlayerTtsEngine]. */
    private val owner: String,
) {
    companion object {
        const val JS_NAME = "signage"
        const val ACTION_STOP_CAMPAIGN = "com.brivatix.WEBAPP_STOP_CAMPAIGN"
        private const val TAG = "SignageJsBridge"
    }

    /**
     * The lambda is called on every request, so the page always gets the current width rather than
     * the width when the bridge was built.
     */
    @JavascriptInterface
    fun width(): Int = viewportWidth()

    @JavascriptInterface
    fun height(): Int = viewportHeight()

    /**
     * Produces {"player":{"name":...}}; the name is an empty string when no device details are
     * stored or they cannot be parsed.
     */
    @JavascriptInterface
    fun playbackInfo(): String =
        JSONObject()
            .put("player", JSONObject().put("name", playerName()))
            .toString()

    @JavascriptInterface
    fun stopCurrentCampaign() {
        Log.i(TAG, "stopCurrentCampaign() requested by the page")
        onStopCampaign()
    }

    @JavascriptInterface
    fun ttsSpeak(text: String?, lang: String?, enqueue: Boolean) {
        Log.i(TAG, "ttsSpeak(lang=$lang, enqueue=$enqueue): \"${text?.take(80)}\"")
        tts.speak(owner, text, lang)
    }

    /**
     * Two-argument overload for pages that do not pass enqueue; it speaks through the same owner
     * key as the three-argument form.
     */
    @JavascriptInterface
    fun ttsSpeak(text: String?, lang: String?) {
        Log.i(TAG, "ttsSpeak(lang=$lang): \"${text?.take(80)}\"")
        tts.speak(owner, text, lang)
    }

    /**
     * Prefers data.name from the stored device-details JSON when it is non-empty. Otherwise it
     * falls back to top-level player_name, which optString returns as "" when absent. Any parse
     * failure is logged and yields "".
     */
    private fun playerName(): String {
        val details = prefs.getString("device.details").orEmpty()
        if (details.isEmpty()) return ""
        return try {
            val obj = JSONObject(details)
            obj.optJSONObject("data")?.optString("name")?.takeIf { it.isNotEmpty() }
                ?: obj.optString("player_name")
        } catch (e: Exception) {
            Log.e(TAG, "could not read the player name for playbackInfo()", e)
            ""
        }
    }
}
