/*
 * Shows a web kiosk page full-screen in a layer and keeps it in step with the
 * KioskCampaignManager. Manager callbacks, block reasons set through setBlocked, and renderer
 * crashes all lead to render(). render() decides whether the single WebView is created and loaded
 * or destroyed, and then updates pageVisible and KioskCoverage. The page talks back through two
 * JavaScript bridges: one reports page state to the manager, and one routes the page's
 * speechSynthesis calls to PlayerTtsEngine under a shared owner tag. Speech under that tag is
 * stopped whenever the page changes, reloads or is destroyed.
 */
package com.brivatix.ai.ui.kiosk

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.brivatix.ai.data.kiosk.KioskApproval
import com.brivatix.ai.data.kiosk.KioskCampaignManager
import com.brivatix.ai.data.kiosk.KioskCoverage
import com.brivatix.ai.data.kiosk.KioskPageState
import com.brivatix.ai.data.kiosk.kioskWhere
import com.brivatix.ai.data.tts.PlayerTtsEngine
import org.json.JSONObject

/**
 * The kiosk page surface: owns the single WebView for the kiosk page,
 * and mounts the approval prompt in a second layer above it.
 *
 * It is a [KioskCampaignManager.Listener]: it creates the page when the
 * kiosk becomes active on this screen, tears it down when the kiosk
 * stops showing or while something holds it back, and renders the
 * approval prompt when the manager raises one.
 */
class KioskSurface(
    private val layer: FrameLayout,
    approvalLayer: FrameLayout,
    private val kiosk: KioskCampaignManager,
    private val tts: PlayerTtsEngine,
) : KioskCampaignManager.Listener {

    /**
     * Main-thread handler, used to move renderer-crash recovery out of the WebView callback and
     * onto the UI thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var webView: WebView? = null
    /**
     * URL last handed to loadUrl. render() compares it with the active playerUrl so that
     * re-rendering the same kiosk keeps the running page instead of reloading it. It is cleared
     * whenever the WebView is destroyed.
     */
    private var loadedUrl: String? = null
    /**
     * Set only at the end of release(). Once set, render() does nothing.
     */
    private var released = false
    /**
     * The prompt's allow/deny answer, with its completion callback, goes straight to the manager.
     */
    private val prompt = KioskApprovalPrompt(approvalLayer) { approval, allow, done ->
        kiosk.decideApproval(approval, allow, done)
    }

    /** Reasons currently blocking the page layer (interruption screen). */
    private val blocks = mutableSetOf<String>()

    /**
     * Registers the listener first, then brings the layer and any pending approval prompt in line
     * with the manager's current state.
     */
    init {
        kiosk.addListener(this)
        render()
        onApprovalChanged(kiosk.approvalPrompt)
    }

    /** Let a fullscreen interruption take over (or give back) the
     *  screen; the page is torn down and comes back once no reason
     *  holds it back any more. */
    fun setBlocked(reason: String, blocked: Boolean) {
        // Set add/remove return false for a duplicate block or an absent reason, so repeated calls
        // neither log nor re-render.
        val changed = if (blocked) blocks.add(reason) else blocks.remove(reason)
        if (changed) {
            Log.i(TAG, if (blocked) "kiosk held back: $reason"
                else "kiosk no longer held back by $reason")
            render()
        }
    }

    /**
     * Show or remove the page to match the manager's state.
     */
    private fun render() {
        if (released) return
        val active = kiosk.active
        // Every condition must hold. For example, an active kiosk that is showing but has blocks =
        // {"screen"} gives false, and the page is torn down.
        val shouldShow = active != null && kiosk.showing && blocks.isEmpty()
        if (shouldShow) {
            // active cannot be null here, because shouldShow already required it.
            val url = active!!.playerUrl
            // The WebView is created lazily on the first show and reused afterwards.
            val view = webView ?: createWebView().also { webView = it }
            // Loads only when the kiosk's URL changes, or after a teardown has cleared loadedUrl.
            if (loadedUrl != url) {
                tts.stopIfOwner(TTS_OWNER) // the old page's session is gone with it
                loadedUrl = url
                Log.i(TAG, "loading ${active.label} at ${kioskWhere(url)}")
                view.loadUrl(url)
            }
            layer.visibility = View.VISIBLE
            kiosk.pageVisible = true
            // Focus lets key input reach the page.
            view.requestFocus()
            KioskCoverage.set(true)
        } else if (webView != null) {
            Log.i(TAG, "kiosk page removed (${if (blocks.isEmpty()) "signage" else blocks.joinToString()})")
            destroyWebView()
            kiosk.pageVisible = false
            layer.visibility = View.GONE
            KioskCoverage.set(false)
        } else {
            kiosk.pageVisible = false
            layer.visibility = View.GONE
            KioskCoverage.set(false)
        }
        // Re-render the pending prompt against the new layer state.
        onApprovalChanged(kiosk.approvalPrompt)
    }

    /**
     * Builds the one page WebView, wires the bridges and clients to the manager, and makes it the
     * only child of the layer.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun createWebView(): WebView {
        val view = WebView(layer.context).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
            setBackgroundColor(Color.BLACK)
            isFocusable = true
            isFocusableInTouchMode = true
            overScrollMode = View.OVER_SCROLL_NEVER
            isVerticalScrollBarEnabled = false
            isHorizontalScrollBarEnabled = false
        }
        with(view.settings) {
            javaScriptEnabled = true
            // A fixed zoom of 100 keeps the system font scale from resizing page text.
            textZoom = 100
            // Autoplay must work without a user gesture.
            mediaPlaybackRequiresUserGesture = false
            // Together with the wide viewport, this fits the page's layout width to the screen.
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportZoom(false)
            setBuiltInZoomControls(false)
            displayZoomControls = false
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            // Compatibility mode lets a secure page load some insecure subresources instead of
            // blocking all of them.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        }
        // Page code reaches these objects as window.BrivaTixKiosk and window.BrivaTixKioskSpeech.
        view.addJavascriptInterface(StateBridge(), BRIDGE)
        view.addJavascriptInterface(SpeechBridge(), SPEECH_BRIDGE)
        view.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The document title is a second state channel next to the bridge. Titles that map
                // to NONE are ignored.
                val state = KioskPageState.fromTitle(title)
                if (state != KioskPageState.NONE) kiosk.onPageState(state)
            }
        }
        view.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?,
            ): Boolean = false // navigate in place — no external viewer apps

            // Runs after every finished load. The shim returns early if it is already installed in
            // the document or if the speech bridge is absent. Utterances go to bridge.speak,
            // falling back to the document's lang attribute. The speaking/paused flags never
            // change, no events fire, and getVoices returns an empty list.
            override fun onPageFinished(view: WebView?, url: String?) {
                // Install the Web Speech shim once the page has loaded.
                view?.evaluateJavascript(SPEECH_SHIM, null)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?,
            ) {
                // Subresource failures such as images or scripts are ignored. Only the main
                // document counts as a failed load.
                if (request?.isForMainFrame != true) return
                // The error's code and description are read only on Android M and later. Below
                // that, the code part of the message is empty.
                val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    "${error?.errorCode} ${error?.description}" else ""
                kiosk.onPageLoadFailed("code $code at ${kioskWhere(loadedUrl ?: "")}".trim())
            }

            @Suppress("DEPRECATION")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?,
            ) {
                // On M and later, the request-based overload above reports failures, so this one
                // stays silent.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) return // handled above
                // A null failing URL, or one equal to the loaded URL, is treated as the main page.
                // Other URLs are ignored.
                if (failingUrl == null || failingUrl == loadedUrl) {
                    kiosk.onPageLoadFailed(
                        "code $errorCode $description at ${kioskWhere(loadedUrl ?: "")}")
                }
            }

            // Only main-frame responses of 400 and up count as a failed load.
            override fun onReceivedHttpError(
                view: WebView?,
                request: WebResourceRequest?,
                errorResponse: WebResourceResponse?,
            ) {
                when {
                    request?.isForMainFrame != true || errorResponse == null -> {}
                    // For example, a 404 or 500 on the main document is reported, while a 304 or a
                    // 404 on a subresource is not.
                    errorResponse.statusCode >= 400 ->
                        kiosk.onPageLoadFailed(
                            "HTTP ${errorResponse.statusCode} at " +
                                kioskWhere(loadedUrl ?: ""))
                }
            }

            // Renderer death: consume it so the app process survives, and
            // report the failure. A fresh WebView rebuilds next render().
            override fun onRenderProcessGone(
                view: WebView?,
                detail: RenderProcessGoneDetail?,
            ): Boolean {
                Log.w(TAG, "kiosk page renderer gone (crash=${
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) detail?.didCrash()
                    else null})")
                // Posted so the crashed view is destroyed after this callback returns. The
                // following render() builds a fresh WebView if the kiosk should still show.
                main.post {
                    destroyWebView()
                    kiosk.onPageLoadFailed("the page's renderer stopped")
                    render()
                }
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed.
                return true
            }
        }
        // Clearing the layer first guarantees the new WebView is its only child.
        layer.removeAllViews()
        layer.addView(view)
        return view
    }

    private fun destroyWebView() {
        // Calling this without a WebView does nothing, so repeated teardown is harmless.
        val view = webView ?: return
        webView = null
        // Clearing the URL forces the next created WebView to load the page again.
        loadedUrl = null
        tts.stopIfOwner(TTS_OWNER) // the page's speech dies with its WebView
        try {
            layer.removeView(view)
            view.stopLoading()
            // Blanking the page before destroy stops any running scripts and media.
            view.loadUrl("about:blank")
            view.removeJavascriptInterface(BRIDGE)
            view.removeJavascriptInterface(SPEECH_BRIDGE)
            view.destroy()
        } catch (e: Exception) {
            Log.w(TAG, "kiosk WebView teardown: ${e.message}")
        }
    }

    override fun onApprovalChanged(approval: KioskApproval?) {
        // Hidden while a fullscreen interruption holds the screen.
        prompt.show(if (BLOCK_SCREEN in blocks) null else approval)
    }

    override fun onBackRequested() {
        // Calls the page hook only if the page defined it. The result is discarded.
        webView?.evaluateJavascript(
            "window.__sxKioskBack && window.__sxKioskBack()", null)
    }

    override fun onEndSessionRequested() {
        webView?.evaluateJavascript(
            "window.__sxKioskEndSession && window.__sxKioskEndSession()", null)
    }

    override fun onKioskChanged() {
        render()
    }

    override fun onReloadRequested() {
        // Reloads only when a page exists. It reloads the last loaded URL, not the manager's
        // current one.
        val view = webView
        val url = loadedUrl
        if (view != null && url != null) {
            Log.i(TAG, "reloading ${kioskWhere(url)}")
            // Speech from the old document is stopped before it is replaced.
            tts.stopIfOwner(TTS_OWNER)
            view.loadUrl(url)
        }
    }

    /** Tears the surface down; later calls do nothing. */
    fun release() {
        // The listener is removed first, so manager callbacks cannot recreate the page during
        // teardown.
        if (released) return
        kiosk.removeListener(this)
        destroyWebView()
        prompt.show(null)
        KioskCoverage.set(false)
        released = true
    }

    private inner class StateBridge {
        /**
         * Called by page script on the WebView's bridge thread, not on the main thread, and
         * forwarded to the manager from there.
         */
        @JavascriptInterface
        fun postMessage(raw: String?) {
            val json = try {
                // A null message returns here. Unparsable JSON is dropped in the catch below.
                JSONObject(raw ?: return)
            } catch (e: Exception) {
                // Malformed bridge message — ignore; never act on it.
                return
            }
            // Only messages shaped like {"type":"kiosk-state","state":...} are acted on. A state
            // mapping to NONE is ignored.
            if (json.optString("type") != "kiosk-state") return
            val state = KioskPageState.of(json.optString("state"))
            if (state != KioskPageState.NONE) kiosk.onPageState(state)
        }
    }

    private inner class SpeechBridge {
        /**
         * Text is trimmed, and blank text is dropped. A 5000-character text is logged as 5000 but
         * only its first 4000 characters are spoken. A blank language is passed as null.
         */
        @JavascriptInterface
        fun speak(text: String?, lang: String?) {
            val clean = text?.trim().orEmpty()
            if (clean.isEmpty()) return
            Log.i(TAG, "read-aloud: ${clean.length} characters (${lang ?: ""})")
            tts.speak(TTS_OWNER, clean.take(MAX_SPEECH_CHARS),
                lang?.takeIf { it.isNotBlank() })
        }

        @JavascriptInterface
        fun cancel() {
            // Stops speech only when this surface's owner tag is the current speaker.
            tts.stopIfOwner(TTS_OWNER)
        }
    }

    companion object {
        private const val TAG = "Kiosk"

        /** The status bridge exposed to page code. */
        private const val BRIDGE = "BrivaTixKiosk"
        private const val SPEECH_BRIDGE = "BrivaTixKioskSpeech"
        /**
         * Block reasons for setBlocked. Only BLOCK_SCREEN also hides the approval prompt.
         */
        const val BLOCK_SCREEN = "screen"
        const val BLOCK_TRIGGER = "trigger on top"

        /**
         * Owner tag passed to every speak and stopIfOwner call made by this surface.
         */
        private const val TTS_OWNER = "kiosk"

        /** Longest text a page may hand to the speech engine at once. */
        private const val MAX_SPEECH_CHARS = 4000

        /** Web Speech API shim: routes the page's `speechSynthesis`
         *  calls to the app's [PlayerTtsEngine] through the speech
         *  bridge. */
        private val SPEECH_SHIM = """
            (function () {
              if (window.__sxKioskSpeech || !window.BrivaTixKioskSpeech) return;
              window.__sxKioskSpeech = true;
              var bridge = window.BrivaTixKioskSpeech;
              function Utterance(text) {
                this.text = text == null ? '' : String(text);
                this.lang = ''; this.rate = 1; this.pitch = 1; this.volume = 1; this.voice = null;
                this.onstart = null; this.onend = null; this.onerror = null;
                this.onpause = null; this.onresume = null; this.onboundary = null; this.onmark = null;
              }
              Utterance.prototype.addEventListener = function () {};
              Utterance.prototype.removeEventListener = function () {};
              var synth = {
                speaking: false, pending: false, paused: false, onvoiceschanged: null,
                speak: function (u) {
                  if (!u) return;
                  try { bridge.speak(String(u.text || ''), String(u.lang || document.documentElement.lang || '')); } catch (e) {}
                },
                cancel: function () { try { bridge.cancel(); } catch (e) {} },
                pause: function () {}, resume: function () {},
                getVoices: function () { return []; },
                addEventListener: function () {}, removeEventListener: function () {}
              };
              try { Object.defineProperty(window, 'SpeechSynthesisUtterance', { value: Utterance, configurable: true, writable: true }); } catch (e) { window.SpeechSynthesisUtterance = Utterance; }
              try { Object.defineProperty(window, 'speechSynthesis', { value: synth, configurable: true }); } catch (e) { window.speechSynthesis = synth; }
            })();
        """.trimIndent()
    }
}
