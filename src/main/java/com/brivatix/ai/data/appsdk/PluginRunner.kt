package com.brivatix.ai.data.appsdk

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.brivatix.ai.utils.LogQueueManager
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class PluginRunner @Inject constructor(
    private val context: Context,
    private val controller: AppSdkController,
    private val logManager: LogQueueManager
) {

    companion object {
        private const val TAG = "PluginRunner"
        const val ACTION_PUBLISH = "publish_player_plugins"
        private const val PREFS_NAME = "brivatix.player.plugins"
        private const val KEY_LIST = "plugins"
        /** Logical page size given to each headless plugin. */
        private const val PLUGIN_SIZE_PX = 320
        /** How long a crashing plugin waits before it is relaunched. */
        private const val RESTART_DELAY_MS = 10_000L
    }

    /** One desired extension, exactly as the publish message describes it. */
    data class Spec(
        val instanceId: String,
        val name: String,
        val url: String,
        /** Identity used for change detection; defaults to the url. A changed
         *  value restarts the plugin. */
        val version: String
    )

    private class Running(
        val spec: Spec,
        val webView: WebView,
        val host: BrivaTixHost,
        val bridge: PluginBridge
    )

    /** WebViews must be created, touched and destroyed on the main thread. */
    private val main = Handler(Looper.getMainLooper())

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** Running hosts keyed by instance id. Guarded by the main thread, every
     *  mutation happens inside `main.post` blocks. */
    private val running = mutableMapOf<String, Running>()

    /**
     * Entry point for the `publish_player_plugins` action. Stores the new
     * plugin set and runs it through the same diff used by [restore], so a
     * republish never double-starts a plugin.
     */
    fun onPublish(message: JSONObject) {
        val plugins = message.optJSONObject("data")?.optJSONArray("plugins") ?: JSONArray()
        apply(parse(plugins), store = true)
    }

    /** Applies the last plugin set the Player stored, so plugins resume
     *  without waiting for the CMS to republish. */
    fun restore() {
        val raw = prefs.getString(KEY_LIST, null) ?: return
        runCatching {
            apply(parse(JSONArray(raw)), store = false)
        }.onFailure {
            Log.e(TAG, "saved plugin list is unreadable; waiting for the CMS", it)
        }
    }

    /** Ids of the plugins currently alive (their host is registered with the
     *  controller). */
    fun runningIds(): Set<String> = running.keys.toSet()

    /** Clears the persisted plugin list and stops every plugin. */
    fun clearAll() {
        prefs.edit().remove(KEY_LIST).apply()
        stopAll()
    }

    /** Stops every plugin on the main thread. Returns whether the stop was
     *  queued. */
    fun stopAll(): Boolean =
        main.post {
            running.keys.toList().forEach { stop(it) }
        }

    private fun parse(plugins: JSONArray): List<Spec> {
        val specs = mutableListOf<Spec>()
        for (i in 0 until plugins.length()) {
            val raw = plugins.optJSONObject(i) ?: continue
            val instanceId = raw.optString("instance_id").takeIf { it.isNotBlank() } ?: continue
            val url = raw.optString("url").takeIf { it.startsWith("http") } ?: continue
            specs.add(Spec(
                instanceId = instanceId,
                name = raw.optString("name", instanceId),
                url = url,
                version = raw.optString("version", url)
            ))
        }
        return specs
    }

    /**
     * Reconciles the running set with the desired one (by instance id):
     * leavers stop, unchanged ones are left untouched, missing ones start.
     * A changed version or url under the same id stops the old instance
     * before the new one starts. When [store] is set, the desired set is
     * persisted afterwards.
     */
    private fun apply(specs: List<Spec>, store: Boolean) {
        main.post {
            val wanted = specs.associateBy { it.instanceId }
            running.keys.toList().forEach { id ->
                val current = running[id]?.spec
                val desired = wanted[id]
                if (desired == null || desired.version != current?.version || desired.url != current.url) {
                    stop(id)
                }
            }
            specs.forEach { spec ->
                if (spec.instanceId !in running) start(spec)
            }
            Log.i(TAG, "Plugins running: " +
                running.values.joinToString { "${it.spec.name} (${it.spec.instanceId})" }.ifEmpty { "none" })
            if (store) {
                val array = JSONArray()
                specs.forEach {
                    array.put(
                        JSONObject()
                            .put("instance_id", it.instanceId)
                            .put("name", it.name)
                            .put("url", it.url)
                            .put("version", it.version)
                    )
                }
                prefs.edit().putString(KEY_LIST, array.toString()).apply()
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun start(spec: Spec) {
        try {
            val webView = WebView(context)
            val host = BrivaTixHost(webView, spec.instanceId, controller, NoItemControl)

            // A plugin renders off-screen, so it is always "visible"; there is
            // no display pause to honor.
            host.visible = true

            val settings = webView.settings
            settings.javaScriptEnabled = true
            settings.textZoom = 100
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = true
            settings.cacheMode = WebSettings.LOAD_DEFAULT
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE

            webView.addJavascriptInterface(host, "BrivaTixHost")
            val bridge = PluginBridge(spec.instanceId, spec.name, controller, logManager)
            webView.addJavascriptInterface(bridge, "BrivaTixPlugin")

            webView.webViewClient = object : WebViewClient() {
                // Host calls are only honored while the plugin page itself (or
                // a page of its origin carrying an instance id) is loaded.
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    host.pageAllowed = (
                        url == spec.url ||
                            (BrivaTixHost.instanceIdFrom(url) != null && BrivaTixHost.sameOrigin(url, spec.url))
                    )
                }

                // A crashed renderer reloads the plugin after RESTART_DELAY_MS.
                override fun onRenderProcessGone(
                    view: WebView?,
                    detail: RenderProcessGoneDetail?
                ): Boolean {
                    Log.e(TAG, "Plugin ${spec.name} (${spec.instanceId}) crashed; restarting in ${RESTART_DELAY_MS / 1000}s")
                    if (running[spec.instanceId]?.webView === view) {
                        stop(spec.instanceId)
                        main.postDelayed({
                            // Only restart if a publish did not replace it since.
                            if (spec.instanceId !in running) start(spec)
                        }, RESTART_DELAY_MS)
                    }
                    return true
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    // Pages of the plugin's own origin load in place; any other origin is refused,
                    // so no foreign page gets the plugin's bridges.
                    return !BrivaTixHost.sameOrigin(request?.url?.toString(), spec.url)
                }
            }

            // Lay out and resume the off-screen WebView so it runs without
            // being attached to a window.
            webView.layout(0, 0, PLUGIN_SIZE_PX, PLUGIN_SIZE_PX)
            webView.visibility = View.INVISIBLE
            webView.onResume()
            webView.resumeTimers()

            controller.register(host)
            host.size = PLUGIN_SIZE_PX to PLUGIN_SIZE_PX

            running[spec.instanceId] = Running(spec, webView, host, bridge)
            // Allow the page before loadUrl, ahead of its first page start.
            host.pageAllowed = true
            webView.loadUrl(spec.url)
            Log.i(TAG, "Started plugin ${spec.name} (${spec.instanceId}) from ${spec.url}")
        } catch (e: Exception) {
            Log.e(TAG, "Could not start plugin ${spec.name} (${spec.instanceId})", e)
        }
    }

    private fun stop(instanceId: String) {
        val entry = running.remove(instanceId) ?: return
        controller.unregister(entry.host)
        entry.host.release()
        entry.bridge.released = true
        runCatching {
            entry.webView.stopLoading()
            entry.webView.loadUrl("about:blank")
            entry.webView.removeJavascriptInterface("BrivaTixHost")
            entry.webView.removeJavascriptInterface("BrivaTixPlugin")
            entry.webView.destroy()
        }
        Log.i(TAG, "Stopped plugin ${entry.spec.name} ($instanceId)")
    }

    /** A plugin has no campaign of its own to stop or skip. */
    private object NoItemControl : BrivaTixHost.ItemControl {
        override fun stopCurrentCampaign() = Unit
        override fun stopThisItem(itemId: Long, autoAdvance: Boolean, userInitiated: Boolean) = Unit
    }
}
