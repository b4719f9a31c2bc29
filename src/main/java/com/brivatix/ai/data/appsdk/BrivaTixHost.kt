/*
 * Connects a WebView page to the player over a small JSON protocol. Page messages arrive on a
 * binder thread through hello and postMessage, are checked against pageAllowed, released and the
 * version key, and are then handed to the controller on the main looper. Replies go back through
 * send, which stamps the version and evaluates a receive call in the page. release stops both
 * directions, and the volatile fields are shared between the binder and main threads.
 */
package com.brivatix.ai.data.appsdk

import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView

import org.json.JSONArray
import org.json.JSONObject

/**
 * Bridge between a web-app page and the player, exposed to page JavaScript
 * as a JavascriptInterface.
 *
 * - Host -> page: welcome, call results, state and events, delivered via
 *   evaluateJavascript to window.__brivatixSdk.receive(json).
 * - Page -> host: the `@JavascriptInterface` methods run on a binder thread;
 *   they validate the envelope and hop to the main thread to act.
 *
 * Nothing is accepted from the page unless [pageAllowed] is set.
 */
class BrivaTixHost(
    private val webView: WebView,
    val instanceId: String,
    private val controller: AppSdkController,
    val itemControl: ItemControl
) {
    /**
     * None of the host's own methods invoke this; it is only carried on the host as itemControl.
     */
    interface ItemControl {
        fun stopThisItem(itemId: Long, autoAdvance: Boolean, userInitiated: Boolean)

        fun stopCurrentCampaign()
    }

    @Volatile var visible: Boolean = true
    @Volatile var size: Pair<Int, Int>? = null
    @Volatile var playbackInfo: String? = null

    /**
     * Checked first by hello and postMessage, so every page message is dropped until this is set;
     * release clears it again.
     */
    @Volatile var pageAllowed: Boolean = false
    @Volatile private var released = false
    /**
     * Set only after controller.welcomeFor returns without throwing, on either handshake path, and
     * never reset, even by release.
     */
    @Volatile var welcomed = false
        private set
    /**
     * Used to leave the binder thread before the controller or the WebView is touched.
     */
    private val main = Handler(Looper.getMainLooper())

    /** Page handshake: returns the welcome JSON, or "" when the page is not allowed or the envelope is invalid. */
    @JavascriptInterface
    fun hello(json: String): String {
        if (!pageAllowed || released) return ""
        // Malformed JSON becomes null through runCatching, so the page gets an empty reply instead
        // of an exception.
        val envelope = runCatching { JSONObject(json) }.getOrNull() ?: return ""
        // optInt gives 0 for a missing or non-numeric key, so an envelope without the version key
        // never matches version 1.
        if (envelope.optInt(PROTOCOL_KEY) != PROTOCOL_VERSION) return ""
        return try {
            // Runs on the binder thread, unlike the postMessage hello path, which builds the
            // welcome on the main thread.
            val welcome = controller.welcomeFor(this)
            welcomed = true
            welcome.toString()
        } catch (e: Exception) {
            Log.e(TAG, "could not build welcome for $instanceId", e)
            ""
        }
    }

    /** Message channel (called on a binder thread). Handles "hello" and "call" envelopes on the main thread; anything else is ignored. */
    @JavascriptInterface
    fun postMessage(json: String) {
        if (!pageAllowed || released) return
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return
        if (obj.optInt(PROTOCOL_KEY) != PROTOCOL_VERSION) return
        when (obj.optString("type")) {
            "hello" -> main.post {
                if (!released) sendWelcome()
            }
            "call" -> {
                val method = obj.optString("method")
                if (method.isEmpty()) return
                // A missing id gives null, and a negative or non-numeric id falls to -1 and then
                // null: "id": -3 or "id": "x" give null, while "id": 7 gives 7.
                val id = if (obj.has("id")) obj.optInt("id", -1).takeIf { it >= 0 } else null
                // Missing or non-array args become an empty array, so onCall always receives a
                // JSONArray.
                val args = obj.optJSONArray("args") ?: JSONArray()
                main.post {
                    if (!released) controller.onCall(this, method, args, id)
                }
            }
        }
    }

    /** Host -> page message. Safe to call from any thread; delivery happens on the main thread and is skipped once released. */
    fun send(message: JSONObject) {
        if (released) return
        // Adds the version key to the caller's own object.
        message.put(PROTOCOL_KEY, PROTOCOL_VERSION)
        // quote turns the JSON text into a JS string literal, so the page receives a string to
        // parse, and the && guard skips the call when window.__brivatixSdk is not installed.
        val js = "window.__brivatixSdk && window.__brivatixSdk.receive(" +
            JSONObject.quote(message.toString()) + ")"
        main.post {
            // Checked again because release can run after the post but before delivery.
            if (released) return@post
            runCatching { webView.evaluateJavascript(js, null) }
                .onFailure { e -> Log.w(TAG, "could not deliver message to $instanceId", e) }
        }
    }

    /**
     * welcomed is set once send has queued the message, not once the page has received it.
     */
    private fun sendWelcome() {
        try {
            send(controller.welcomeFor(this))
            welcomed = true
        } catch (e: Exception) {
            Log.e(TAG, "could not build welcome for $instanceId", e)
        }
    }

    /**
     * Null is mapped to JSONObject.NULL so the value key is still present, as JSON null.
     */
    fun sendResult(id: Int, value: Any?) {
        send(JSONObject().put("type", "result").put("id", id)
            .put("value", value ?: JSONObject.NULL))
    }

    /**
     * Shares the result type with sendResult; an error key appears instead of value.
     */
    fun sendError(id: Int, error: String) {
        send(JSONObject().put("type", "result").put("id", id).put("error", error))
    }

    fun sendState(state: JSONObject) {
        send(JSONObject().put("type", "state").put("state", state))
    }

    fun sendEvent(name: String, detail: JSONObject? = null) {
        val msg = JSONObject().put("type", "event").put("name", name)
        if (detail != null) msg.put("detail", detail)
        send(msg)
    }

    /**
     * Only flips flags: main-thread work already posted sees released and returns, and the WebView
     * itself is left alone.
     */
    fun release() {
        released = true
        pageAllowed = false
    }

    companion object {
        const val JS_NAME = "BrivaTixHost"
        const val PROTOCOL_VERSION = 1
        private const val PROTOCOL_KEY = "__brivatix"
        private const val WEB_APP_PATH = "/web-app-instance-offline/"
        private const val TAG = "BrivaTixHost"

        /** Instance id parsed from a web-app URL, or null. */
        fun instanceIdFrom(url: String?): String? {
            if (url == null) return null
            // Query and fragment are stripped before the search, e.g.
            // /x/web-app-instance-offline/abc/?v=2 gives abc, while a path ending at the marker
            // gives null.
            val path = url.substringBefore('?').substringBefore('#')
            val start = path.indexOf(WEB_APP_PATH)
            if (start < 0) return null
            return path.substring(start + WEB_APP_PATH.length).trimEnd('/')
                .takeIf { it.isNotEmpty() }
        }

        /**
         * True when [url] has [base]'s scheme, host and port, letter case aside. Two `file://`
         * pages, having no host, share an origin.
         */
        fun sameOrigin(url: String?, base: String?): Boolean {
            if (url == null || base == null) return false
            val a = Uri.parse(url)
            val b = Uri.parse(base)
            return a.scheme.equals(b.scheme, ignoreCase = true) &&
                a.host.equals(b.host, ignoreCase = true) &&
                a.port == b.port
        }
    }
}
