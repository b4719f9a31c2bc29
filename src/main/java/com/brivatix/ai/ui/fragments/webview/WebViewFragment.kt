/*
 * Shows one media item in a WebView, loading it from the local cache when a usable file exists and
 * from its URL otherwise, with short retries for a zero-byte cache file or a page that finishes
 * blank. onCreateView inflates the view, installs the JavaScript bridges (transit, signage, and
 * for web_app_instance items a BrivaTixHost registered with AppSdkController), starts transit
 * listening, loads the page and schedules a repeating freeze probe. Transit snapshots reach the
 * page as a DOM event after each page finish and on each listener callback. Each probe counts
 * animation frames in the page and passes the result to WebStallPolicy, whose action may reload
 * the page, restart the player or reboot the screen. onDestroyView drops all pending handler work,
 * stops transit and this page's speech, then closes the bridge before destroying the WebView.
 */
package com.brivatix.ai.ui.fragments.webview

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brivatix.ai.R
import com.brivatix.ai.data.PlayerSettings
import com.brivatix.ai.data.appsdk.AppSdkController
import com.brivatix.ai.data.appsdk.BrivaTixHost
import com.brivatix.ai.data.kiosk.KioskCoverage
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.settings.PlayerConfigRuntime
import com.brivatix.ai.data.transit.TransitDataSource
import com.brivatix.ai.data.transit.TransitJsBridge
import com.brivatix.ai.data.tts.PlayerTtsEngine
import com.brivatix.ai.data.webapp.SignageJsBridge
import com.brivatix.ai.data.webapp.WebStallPolicy
import com.brivatix.ai.ui.fragments.BaseFragment
import com.brivatix.ai.utils.FileUtils
import com.brivatix.ai.utils.LogLevel
import dagger.hilt.android.AndroidEntryPoint
import org.json.JSONObject
import java.io.File
import javax.inject.Inject

@AndroidEntryPoint(BaseFragment::class)
class WebViewFragment : Hilt_WebViewFragment() {

    @Inject lateinit var transitDataSource: TransitDataSource
    @Inject lateinit var appSdkController: AppSdkController
    @Inject lateinit var sharedPrefsHelper: SharedPrefsHelper
    @Inject lateinit var ttsEngine: PlayerTtsEngine
    /**
     * Null before onCreateView and after releaseWebViewResources; every delayed task and callback
     * re-reads it and gives up on null.
     */
    private var webView: WebView? = null
    /**
     * Set only for web_app_instance items that yield a non-blank instance id, so all uses go
     * through a safe call.
     */
    private var sdkHost: BrivaTixHost? = null

    /**
     * All delayed work is posted here, so onDestroyView can cancel it with one
     * removeCallbacksAndMessages call.
     */
    private val pageHandler = Handler(Looper.getMainLooper())
    // One TTS owner per fragment instance, so teardown only stops speech this page started.
    private val ttsOwner = "webview-${hashCode()}"

    /**
     * Kept as one instance so removeListener in stopTransitListening matches the object passed to
     * addListener.
     */
    private val transitListener =
        TransitDataSource.Listener { snapshotJson -> publishTransitObject(snapshotJson) }

    /**
     * Retries a page that finished loading with nothing rendered (contentHeight == 0),
     * at most [maxLoadRetries] times.
     */
    private var currentUrl: String? = null
    /**
     * Counts blank-page reloads after onPageFinished; reset only when loadUrl actually starts a
     * load, not by those retry reloads.
     */
    private var loadRetryCount = 0
    /**
     * Counts 500 ms waits for a zero-byte cache file; with maxLoadRetries = 3 the wait lasts at
     * most 1.5 s before falling back to the URL.
     */
    private var emptyCacheRetries = 0
    private val maxLoadRetries = 3
    private val retryDelayMs = 1000L

    /**
     * Frozen-content watchdog. Every 10 s the page reports how many requestAnimationFrame
     * ticks it has counted, and [WebStallPolicy] decides whether to reload the page,
     * restart the player or reboot the screen. Restart and reboot times are kept in
     * SharedPreferences across app launches.
     */
    private val stallPolicy = WebStallPolicy()
    /**
     * Becomes true after the first probe returns a frame count and then stays true; until then
     * every result is ignored.
     */
    private var stallProbeWorks = false
    /**
     * True while a probe awaits its answer, so a tick arriving meanwhile skips instead of stacking
     * a second probe.
     */
    private var stallProbing = false
    /**
     * Set once a restart or reboot is scheduled and never cleared here, which stops probing for
     * the rest of this fragment.
     */
    private var stallEscalating = false
    /**
     * Reposts itself every STALL_PROBE_INTERVAL_MS; only removeCallbacksAndMessages in
     * onDestroyView stops the loop.
     */
    private val stallProbe = object : Runnable {
        override fun run() {
            probeFrozen()
            pageHandler.postDelayed(this, STALL_PROBE_INTERVAL_MS)
        }
    }

    /**
     * The application context outlives the fragment, so the delayed restart thread can still use
     * it after the view is gone.
     */
    private fun ctxOrNull(): Context? = context?.applicationContext

    /** Steps back through the page's own history; returns whether Back was consumed. */
    private fun handleBackPress(): Boolean = webView?.takeIf { it.canGoBack() }?.run {
        goBack()
        true
    } ?: false

    /**
     * Does nothing without a media item; a 500 ms wait re-enters this method, which re-reads the
     * file and counters from scratch.
     */
    private fun loadUrl() {
        val localMediaItem = media ?: return
        // web_app_instance items load from the local cache when the file is there,
        // otherwise from their URL.
        var url = when {
            localMediaItem.mediaType == "web_app_instance" -> {
                val filePath = FileUtils.getFilePath(localMediaItem.mediaUrl.orEmpty(), requireActivity())
                val cached = File(filePath)
                // A missing cache file falls straight back to the remote URL without waiting.
                if (!cached.exists()) {
                    Log.w(TAG, "Web-app-instance file not found in cache, loading from URL: ${localMediaItem.mediaUrl}")
                    localMediaItem.mediaUrl
                } else if (cached.length() == 0L && emptyCacheRetries < maxLoadRetries) {
                    // File exists but is 0 bytes: try again once its bytes are on disk.
                    emptyCacheRetries++
                    Log.w(TAG, "Web-app-instance file exists but is empty (0 bytes), waiting for flush...")
                    pageHandler.postDelayed({ loadUrl() }, 500L)
                    return
                } else if (cached.length() == 0L) {
                    Log.w(TAG, "Web-app-instance file still empty, loading from URL: ${localMediaItem.mediaUrl}")
                    localMediaItem.mediaUrl
                } else {
                    Log.d(TAG, "Loading web-app-instance from cache: $filePath (${cached.length()} bytes)")
                    "file://$filePath"
                }
            }

            // Remote http(s) items still prefer a cached copy when FileUtils maps the URL to an
            // existing file.
            localMediaItem.mediaUrl?.startsWith("http://") == true || localMediaItem.mediaUrl?.startsWith("https://") == true -> {
                val filePath = FileUtils.getFilePath(localMediaItem.mediaUrl ?: "", requireActivity())
                if (File(filePath).exists()) {
                    "file://$filePath"
                } else {
                    localMediaItem.mediaUrl
                }
            }

            else -> {
                "file://${FileUtils.getFilePath(localMediaItem.mediaUrl ?: "", requireActivity())}"
            }
        }

        // url can be null only when mediaUrl is null in a fallback branch; then nothing loads and
        // only an error is logged.
        if (url != null) {
            currentUrl = url
            loadRetryCount = 0
            emptyCacheRetries = 0
            // Opened here for the load; onPageStarted recomputes it for every later navigation.
            sdkHost?.pageAllowed = true
            Log.d(TAG, "Loading URL: $url")
            webView?.loadUrl(url)
        } else {
            Log.e(TAG, "URL is null for media: ${localMediaItem.id}")
        }
    }

    /** One freeze-probe result (Main thread): detect a wedge and walk the ladder. */
    private fun onStallProbe(frames: String?, visible: Boolean) {
        // Cleared before any early return, so the next tick can probe even when this result is
        // discarded.
        stallProbing = false
        if (webView == null) return
        if (frames != null) stallProbeWorks = true
        // Nothing to judge until the page has answered a probe at least once.
        if (!stallProbeWorks) return
        val ctx = context ?: return
        // Stored times of 0 mean none recorded and are passed to the policy as null.
        val prefs = ctx.getSharedPreferences(STALL_PREFS, Context.MODE_PRIVATE) ?: return
        // Read before sample so a change from recovering to not recovering can be reported once.
        val wasRecovering = stallPolicy.recovering
        val now = System.currentTimeMillis()
        val action = stallPolicy.sample(
            now,
            frames,
            visible,
            prefs.getLong(KEY_RESTART_AT, 0L).takeIf { it > 0L },
            prefs.getLong(KEY_REBOOT_AT, 0L).takeIf { it > 0L },
        )
        if (wasRecovering && !stallPolicy.recovering) {
            Log.i(TAG, "frozen page moving again")
            reportStall("Screen content is moving again after an automatic reload", LogLevel.INFO)
        }
        when (action) {
            WebStallPolicy.Action.NONE -> Unit

            WebStallPolicy.Action.RELOAD -> {
                Log.w(TAG, "page froze, reloading")
                reportStall("Screen content froze; reloading the page automatically", LogLevel.WARNING)
                val url = currentUrl
                // Reloads the tracked campaign URL when known; reload() is the fallback when no
                // URL was ever loaded.
                if (url != null && webView != null) webView?.loadUrl(url) else webView?.reload()
            }

            WebStallPolicy.Action.RESTART_PLAYER,
            WebStallPolicy.Action.REBOOT,
            -> {
                // No further probes: the player is about to restart or reboot.
                stallEscalating = true
                val reboot = action == WebStallPolicy.Action.REBOOT
                // commit() writes synchronously, so the restart or reboot time is on disk before
                // the process goes away 12 s later and can count on the next launch.
                prefs.edit()
                    .putLong(if (reboot) KEY_REBOOT_AT else KEY_RESTART_AT, System.currentTimeMillis())
                    .commit()
                reportStall(
                    if (reboot) "Screen content froze again after a restart; rebooting the screen"
                    else "Screen content froze again after a reload; restarting the player",
                    LogLevel.ERROR,
                )
                val appContext = ctxOrNull() ?: return
                // Restart or reboot after a short delay, off the main thread.
                pageHandler.postDelayed({
                    Thread {
                        // When rebootPlayer() returns true the app restart is skipped; otherwise,
                        // including for RESTART_PLAYER, the app restarts.
                        if (reboot && PlayerSettings.rebootPlayer()) return@Thread
                        PlayerConfigRuntime.restartApp(appContext)
                    }.start()
                }, 12_000)
            }
        }
    }

    /** Samples the page's redraw rate and feeds the ladder (Main thread, no I/O). */
    private fun probeFrozen() {
        val wv = webView ?: return
        if (stallProbing || stallEscalating) return
        // A hidden, paused or kiosk-covered page cannot draw frames, so its silence must not count
        // as a freeze.
        if (!isResumed || !wv.isShown || wv.windowVisibility != View.VISIBLE || KioskCoverage.covering) {
            // Page isn't visible: restart the freeze clock instead of sampling.
            stallPolicy.reset(System.currentTimeMillis())
            return
        }
        stallProbing = true
        // Starts a requestAnimationFrame counter once and returns "frames|visibilityState".
        val frameProbe =
            "(function(){var w=window;if(!w.__sgxFrames){w.__sgxFrames=1;" +
                "var t=function(){w.__sgxFrames++;w.requestAnimationFrame(t);};" +
                "w.requestAnimationFrame(t);}" +
                "return w.__sgxFrames+'|'+document.visibilityState;})()"
        // If the callback never arrives, the timeout settles the probe; exactly one
        // outcome reaches the ladder.
        var settled = false
        // Fires after STALL_PROBE_TIMEOUT_MS if the page never answers; it reports a probe with no
        // frame count.
        val timeout = Runnable {
            if (!settled) {
                settled = true
                onStallProbe(null, true)
            }
        }
        pageHandler.postDelayed(timeout, STALL_PROBE_TIMEOUT_MS)
        try {
            // The result callback runs on the main thread, the same thread as the timeout, so the
            // settled flag needs no locking.
            wv.evaluateJavascript(frameProbe) { result ->
                if (settled) return@evaluateJavascript
                settled = true
                pageHandler.removeCallbacks(timeout)
                // The result arrives JSON-encoded, e.g. "\"42|visible\"" becomes 42|visible,
                // giving frames "42" and visible true.
                val raw = result?.trim()?.removeSurrounding("\"")
                if (raw != null && raw.contains('|')) {
                    // Only a visibilityState of exactly "hidden" marks the page as not visible.
                    onStallProbe(raw.substringBefore('|'), raw.substringAfter('|') != "hidden")
                } else {
                    // No usable answer: report it as a probe without a frame count.
                    onStallProbe(null, true)
                }
            }
        } catch (e: Exception) {
            // A thrown evaluation reaches no onStallProbe call; the flag is cleared here so the
            // next tick can try again.
            settled = true
            pageHandler.removeCallbacks(timeout)
            stallProbing = false
            Log.w(TAG, "freeze probe failed: ${e.message}")
        }
    }

    private fun publishTransitObject(snapshotJson: String?) {
        val json = snapshotJson ?: return
        // Posting keeps WebView access on the main thread whatever thread the listener calls from.
        pageHandler.post {
            val wv = webView ?: return@post
            // JSONObject.quote() produces a properly escaped JSON string literal for JavaScript.
            val quoted = JSONObject.quote(json)
            // quote turns {"a":1} into "{\"a\":1}", so event.detail is the JSON as a string and
            // the page must parse it.
            val js = "window.dispatchEvent(new CustomEvent('brivatix-transit',{detail:$quoted}));"
            // Best-effort delivery: a failure is only logged.
            try {
                wv.evaluateJavascript(js, null)
            } catch (t: Throwable) {
                Log.w(TAG, "Failed to deliver transit object to WebView", t)
            }
        }
    }

    private fun releaseWebViewResources() {
        // Close the bridge first, so no further calls arrive from the page.
        sdkHost?.let {
            // Unregistering and releasing the host first keeps AppSdkController from calling into
            // a WebView being destroyed.
            appSdkController.unregister(it)
            it.release()
        }
        sdkHost = null
        val releasedWebView = webView ?: return
        webView = null
        // A plain client replaces this fragment's one, so loading about:blank below runs none of
        // its page-start or page-finish logic.
        releasedWebView.webViewClient = WebViewClient()
        releasedWebView.stopLoading()
        releasedWebView.loadUrl("about:blank")
        releasedWebView.webChromeClient = null
        releasedWebView.removeAllViews()
        // destroy comes last, after loading is stopped and the clients and child views are
        // detached.
        releasedWebView.destroy()
        this.webView = null
    }

    /** Logs a step of the freeze handling; failures are ignored. */
    private fun reportStall(message: String, level: LogLevel) {
        try { logManager.addLog("player_logs", message, level, "") }
        catch (e: Throwable) { /* best-effort */ }
    }

    private fun requestStopCampaign() {
        val ctx = context ?: return
        // Sent through LocalBroadcastManager, so only receivers registered in this app process get
        // the stop request.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(Intent("com.brivatix.WEBAPP_STOP_CAMPAIGN"))
    }

    private fun setupWebView() {
        val wv = webView ?: return
        wv.applyRenderingMode()
        wv.settings.apply {
            javaScriptEnabled = true
            textZoom = 100
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        wv.setBackgroundColor(Color.TRANSPARENT)
        // The second argument is the global name the page's JavaScript uses to reach each bridge.
        wv.addJavascriptInterface(TransitJsBridge(transitDataSource), "BrivaTixTransit")
        wv.addJavascriptInterface(
            SignageJsBridge(
                ttsEngine,
                sharedPrefsHelper,
                { webView?.width ?: 0 },
                { webView?.height ?: 0 },
                { requestStopCampaign() },
                ttsOwner,
            ),
            "signage",
        )
        if (media?.mediaType == "web_app_instance") {
            // The instance id comes from the item URL when it holds one, otherwise from the media
            // id.
            val instanceId = BrivaTixHost.instanceIdFrom(media?.mediaUrl) ?: media?.id?.toString()
            if (instanceId != null && !instanceId.isBlank()) {
                val host = BrivaTixHost(wv, instanceId, appSdkController, object : BrivaTixHost.ItemControl {
                    override fun stopCurrentCampaign() {
                        requestStopCampaign()
                    }

                    // The first argument is an item id, not a delay: the page's item ends now.
                    override fun stopThisItem(itemId: Long, autoAdvance: Boolean, userInitiated: Boolean) {
                        requestStopCampaign()
                    }
                })
                wv.addJavascriptInterface(host, "BrivaTixHost")
                appSdkController.register(host)
                sdkHost = host
            }
        }
        ttsEngine.init()
        wv.webChromeClient = WebChromeClient()
        wv.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Callbacks from a WebView that is no longer the current one are ignored.
                if (view != null && view === webView) {
                    publishTransitObject(transitDataSource.latestTransitObject)
                    // Waits 300 ms before reading contentHeight; a blank page reloads 1000 ms
                    // later, at most 3 times, so about 3.9 s of retries in all.
                    pageHandler.postDelayed({
                        val current = webView ?: return@postDelayed
                        if (current.contentHeight == 0 && loadRetryCount < maxLoadRetries) {
                            loadRetryCount++
                            Log.w(
                                TAG,
                                "Page loaded blank (contentHeight=0), retrying ($loadRetryCount/$maxLoadRetries) in ${retryDelayMs}ms",
                            )
                            pageHandler.postDelayed({
                                currentUrl?.let {
                                    Log.d(TAG, "Retrying load: $it")
                                    webView?.loadUrl(it)
                                }
                            }, retryDelayMs)
                            return@postDelayed
                        }
                        // A page still at height 0 after the last retry is left as it is, with no
                        // further log.
                        if (current.contentHeight > 0) {
                            Log.d(TAG, "Page loaded successfully (contentHeight=${current.contentHeight})")
                        }
                    }, 300L)
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // A new page start restarts the freeze clock, so load time is not judged as frozen
                // content.
                stallPolicy.reset(System.currentTimeMillis())
                // The host stays allowed only for the loaded URL or another URL carrying an
                // instance id; any other page loses bridge access.
                sdkHost?.pageAllowed =
                    url != null && (url == currentUrl || BrivaTixHost.instanceIdFrom(url) != null)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                Log.e(TAG, "Error loading page: $description")
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                Log.d(TAG, "Navigating to URL: $url")
                // Only the campaign page's own origin loads in place; another origin would get the
                // signage and transit bridges, so its navigation is refused.
                return !BrivaTixHost.sameOrigin(url, currentUrl)
            }
        }
    }

    private fun startTransitListening() {
        // Started before the listener is added and stopped after it is removed.
        transitDataSource.start()
        transitDataSource.addListener(transitListener)
    }

    private fun stopTransitListening() {
        transitDataSource.removeListener(transitListener)
        transitDataSource.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        webView = view.findViewById<WebView>(R.id.web_view)
        // Bridges and clients are installed before loadUrl, so the first page already sees them.
        setupWebView()
        startTransitListening()
        loadUrl()
        stallPolicy.reset(System.currentTimeMillis())
        // The first probe runs one full interval after the freeze clock is reset here.
        pageHandler.postDelayed(stallProbe, STALL_PROBE_INTERVAL_MS)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Also drops a pending blank-page retry, an empty-cache wait and a scheduled restart or
        // reboot.
        pageHandler.removeCallbacksAndMessages(null)
        stopTransitListening()
        // Stops speech only when this fragment's owner tag started it.
        ttsEngine.stopIfOwner(ttsOwner)
        releaseWebViewResources()
    }

    override fun onStop() {
        super.onStop()
    }

    companion object {
        private const val KEY_REBOOT_AT = "reboot_at"
        private const val KEY_RESTART_AT = "restart_at"
        /**
         * Preferences file that keeps restart and reboot times across app launches.
         */
        private const val STALL_PREFS = "brivatix.web.stall"
        private const val STALL_PROBE_INTERVAL_MS = 10_000L
        /**
         * Shorter than the 10 s interval, so each probe settles before the next tick arrives.
         */
        private const val STALL_PROBE_TIMEOUT_MS = 5_000L
        private const val TAG = "WebViewFragment"
    }
}
