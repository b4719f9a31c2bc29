/*
 * Keeps a browser-side script as a string constant. When it runs in a page it defines
 * window.sgxFeed, which stores a data feed and fills every element whose data-sgx-feed binding
 * names that feed. Each element gets either one fixed row or rows cycled on a timer. Bindings that
 * fail to parse and feeds or columns that cannot be found are ignored.
 */
package com.brivatix.ai.ui.fragments.composition

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.lifecycle.lifecycleScope
import com.google.gson.Gson
import com.brivatix.ai.R
import com.brivatix.ai.domain.model.common.CompositionData
import com.brivatix.ai.domain.model.common.CompositionObject
import com.brivatix.ai.ui.fragments.BaseFragment
import com.brivatix.ai.ui.fragments.webview.applyRenderingMode
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * bind looks up the bound column, then rowMode decides: a number shows that 1-based row once,
 * while other modes cycle rows sorted by order_index, filtered in match mode to rows whose match
 * column equals matchValue. Cycling starts at initialRow minus one or the index saved in
 * localStorage unless enableCycleReset, and advances by step every cycleDuration seconds (default
 * 30, at least 1); with 5 rows, index 4 and step 2 the next index is 1. One timer per data-sgx-id
 * means later feed updates only refresh the shown value. Images and iframes get src, other
 * elements text; empty values are skipped.
 */
private val DATA_FEED_RUNTIME = """
(function () {
  var feeds = {};
  var timers = {};
  function valueOf(row, col) {
    if (!row || !col || !row.column_values) return '';
    var v = row.column_values[col.name];
    if (v === undefined) v = row.column_values[col.id];
    if (v === undefined || v === null) return '';
    if (typeof v === 'string') {
      try { var p = JSON.parse(v); if (p && typeof p === 'object') v = p; else return v; } catch (e) { return v; }
    }
    if (typeof v === 'object') return v.dataUrl || v.url || v.src || v.fileUrl || v.link || JSON.stringify(v);
    return String(v);
  }
  function activeRows(feed, b) {
    var rows = (feed.rows || []).slice().sort(function (a, c) { return (a.order_index || 0) - (c.order_index || 0); });
    if (b.rowMode === 'match' && b.matchColumnId && b.matchValue) {
      var mc = (feed.columns || []).filter(function (c) { return c.id === b.matchColumnId; })[0];
      if (mc) rows = rows.filter(function (r) {
        var v = r.column_values ? (r.column_values[mc.name] !== undefined ? r.column_values[mc.name] : r.column_values[mc.id]) : undefined;
        return String(v) === String(b.matchValue);
      });
    }
    return rows;
  }
  function show(el, value) {
    if (!value) return;
    var tag = el.tagName;
    if (tag === 'IMG' || tag === 'IFRAME') { if (el.getAttribute('src') !== value) el.setAttribute('src', value); }
    else if (el.textContent !== value) el.textContent = value;
  }
  function bind(el) {
    var b; try { b = JSON.parse(el.getAttribute('data-sgx-feed')); } catch (e) { return; }
    var feed = feeds[b.feedId]; if (!feed) return;
    var col = (feed.columns || []).filter(function (c) { return c.id === b.columnId; })[0];
    if (!col) return;
    var key = 'sgx_feed_' + el.getAttribute('data-sgx-id') + '_' + b.feedId;
    var fixed = parseInt(b.rowMode, 10);
    if (b.rowMode !== 'all' && b.rowMode !== 'match' && !isNaN(fixed)) {
      var all = activeRows(feed, b);
      show(el, valueOf(all[Math.max(0, fixed - 1)], col));
      return;
    }
    var rows = activeRows(feed, b);
    if (!rows.length) return;
    var idx = el.__sgxIdx;
    if (idx === undefined) {
      idx = Math.max(0, (Number(b.initialRow) || 1) - 1);
      if (!b.enableCycleReset) {
        try { var s = Number(localStorage.getItem(key)); if (!isNaN(s) && localStorage.getItem(key) !== null) idx = s; } catch (e) {}
      }
    }
    if (idx >= rows.length) idx = idx % rows.length;
    el.__sgxIdx = idx;
    show(el, valueOf(rows[idx], col));
    var id = el.getAttribute('data-sgx-id');
    if (timers[id]) return;
    var step = Number(b.step) || 1;
    var every = Math.max(1, Number(b.cycleDuration) || 30) * 1000;
    timers[id] = setInterval(function () {
      var f = feeds[b.feedId]; if (!f) return;
      var r = activeRows(f, b); if (!r.length) return;
      el.__sgxIdx = (el.__sgxIdx + step) % r.length;
      if (!b.enableCycleReset) { try { localStorage.setItem(key, String(el.__sgxIdx)); } catch (e) {} }
      show(el, valueOf(r[el.__sgxIdx], col));
    }, every);
  }
  window.sgxFeed = function (feedId, response) {
    var feed = response && (response.dataFeed || response);
    if (!feed) return;
    feeds[feedId] = feed;
    var els = document.querySelectorAll('[data-sgx-feed]');
    for (var i = 0; i < els.length; i++) {
      try { var b = JSON.parse(els[i].getAttribute('data-sgx-feed')); if (b.feedId === feedId) bind(els[i]); } catch (e) {}
    }
  };
})();
"""

class CompositionRenderFragment : BaseFragment() {

    private var webView: WebView? = null

    companion object {
        private const val TAG = "CompositionRenderFrag"
        /** How often live-feed bindings are refreshed while a Composition is on screen. */
        private const val FEED_REFRESH_MS = 60_000L
        private val gson = Gson()
    }

    /** Live-feed bindings discovered for the current Composition, and their last payload. */
    private val feedIds = LinkedHashSet<String>()
    private val feedData: MutableMap<String, String> = LinkedHashMap()
    private var pageReady = false
    private var feedJob: Job? = null

    /**
     * Build the HTML content for the Composition, converting all objects into
     * CSS-positioned HTML elements that scale with the viewport.
     *
     * Strategy: A fixed-size container div holds all Composition objects with absolute positioning.
     * A CSS transform stretches the whole container over the WebView, each axis on its own.
     */
    private fun buildCompositionHtml(objects: List<CompositionObject>, compWidth: Int, compHeight: Int): String {
        val objectsHtml = objects.joinToString("\n") { buildObjectHtml(it) }

        return """
            <!DOCTYPE html>
            <html>
            <head>
                <meta charset='utf-8'>
                <meta name='viewport' content='width=device-width, initial-scale=1'>
                <style>
                    * { margin: 0; padding: 0; box-sizing: border-box; }
                    html, body { width: 100%; height: 100%; overflow: hidden; background: white; }
                    #composition-canvas { position: absolute; left: 0; top: 0; width: ${compWidth}px; height: ${compHeight}px; overflow: hidden; transform-origin: 0 0; }
                </style>
            </head>
            <body>
                <div id="composition-canvas">
                    $objectsHtml
                </div>
                <script>
                    // Stretch the design canvas over the whole zone, each axis on its own,
                    // like images, videos and layouts: a zone of another shape is filled,
                    // never banded. (The page used to fit the width only, which left a blank
                    // band, or cut the bottom off, whenever the shapes differed.)
                    (function () {
                        function fit() {
                            var c = document.getElementById('composition-canvas');
                            if (!c || !window.innerWidth || !window.innerHeight) return;
                            c.style.transform = 'scale(' + (window.innerWidth / $compWidth) + ',' + (window.innerHeight / $compHeight) + ')';
                        }
                        window.addEventListener('resize', fit);
                        fit();
                    })();
                </script>
                <script>$DATA_FEED_RUNTIME</script>
            </body>
            </html>
        """.trimIndent()
    }

    /**
     * Convert a single CompositionObject to HTML element string.
     * Element types: sticker (web image), text, shape, content (iframe or image).
     */
    private fun buildObjectHtml(obj: CompositionObject): String {
        val x = obj.x?.toDoubleOrNull() ?: 0.0
        val y = obj.y?.toDoubleOrNull() ?: 0.0
        val w = obj.width?.toDoubleOrNull() ?: 0.0
        val h = obj.height?.toDoubleOrNull() ?: 0.0
        val props = obj.properties

        if (props?.hidden == true) return ""

        val rotation = props?.rotation?.takeIf { it != 0.0 }
        val rotationCss = rotation?.let { "transform:rotate(${it}deg);transform-origin:top left;" } ?: ""
        val posStyle = "position:absolute;left:${x}px;top:${y}px;width:${w}px;height:${h}px;overflow:hidden;$rotationCss"
        val feed = feedAttr(obj)

        return when (obj.type) {
            "sticker" -> {
                val url = props?.remoteSrc ?: props?.download_url ?: ""
                "<img src='${esc(url)}' style='${posStyle}object-fit:contain;' loading='eager'>"
            }
            "text" -> {
                if (props?.text != null || feed.isNotEmpty()) {
                    val fontSize = props?.fontSize ?: 16.0
                    val fontFamily = props?.fontFamily ?: "Arial, sans-serif"
                    val fill = props?.fill ?: "black"
                    val outline = props?.strokeWidth?.takeIf { it > 0 }?.let { "-webkit-text-stroke-width:${it}px;" } ?: ""
                    val shadow = props?.shadowBlur?.takeIf { it > 0 }?.let { "text-shadow:0 0 ${it}px rgba(0,0,0,0.5);" } ?: ""
                    "<div$feed style='${posStyle}font-size:${fontSize}px;font-family:${esc(fontFamily)};color:${esc(fill)};${outline}${shadow}display:flex;align-items:center;justify-content:center;text-align:center;white-space:pre-wrap;word-break:break-word;'>${esc(props?.text)}</div>"
                } else if (!props?.html.isNullOrEmpty()) {
                    "<div style='${posStyle}'>${props?.html}</div>"
                } else ""
            }
            "shape" -> {
                val svgContent = props?.download_url ?: ""
                "<div style='${posStyle}'>${svgContent}</div>"
            }
            "content" -> {
                if (props?.kind == "web-app-iframe" && props.iframeSrc != null) {
                    "<iframe src='${esc(props.iframeSrc)}'$feed style='${posStyle}border:none;' scrolling='no'></iframe>"
                } else if (props?.download_url != null || props?.remoteSrc != null || feed.isNotEmpty()) {
                    val src = props?.download_url ?: props?.remoteSrc ?: ""
                    "<img src='${esc(src)}'$feed style='${posStyle}object-fit:cover;' loading='eager'>"
                } else ""
            }
            else -> { Log.w(TAG, "Unknown composition object type: ${obj.type}"); "" }
        }
    }

    /** HTML-escape a string for safe embedding in HTML attribute values. */
    private fun esc(s: String?): String =
        (s ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;")

    /** The attribute that marks an object as live-fed, or "" for a still object. */
    private fun feedAttr(obj: CompositionObject): String {
        val binding = obj.properties?.dataFeed ?: return ""
        if (binding.feedId.isNullOrBlank() || binding.columnId.isNullOrBlank()) return ""
        feedIds.add(binding.feedId!!)
        return " data-sgx-feed='${esc(gson.toJson(binding))}' data-sgx-id='${esc(obj.id)}'"
    }

    /** Pull one data feed. Called off the main thread; null on any failure. */
    private fun fetchFeed(feedId: String): String? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL("https://api.vendor.example/v1/data-feed/$feedId")
                .openConnection() as HttpURLConnection
            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            if (connection.responseCode !in 200..299) {
                Log.w(TAG, "Data feed $feedId: HTTP ${connection.responseCode}")
                null
            } else {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            }
        } catch (e: Exception) {
            Log.w(TAG, "Data feed $feedId not loaded: ${e.message}")
            null
        } finally {
            connection?.disconnect()
        }
    }

    /** Hand a feed's payload to the page once it has loaded. */
    private fun pushFeed(feedId: String, payloadJson: String) {
        if (!pageReady) return
        webView?.evaluateJavascript(
            "(function(){var p;try{p=JSON.parse(${gson.toJson(payloadJson)});}catch(e){return;}" +
                "window.sgxFeed && window.sgxFeed(${gson.toJson(feedId)}, p);})();",
            null,
        )
    }

    /** Refresh every feed on a timer for as long as the Composition is on screen. */
    private fun startFeedLoop() {
        feedJob?.cancel()
        feedJob = viewLifecycleOwner.lifecycleScope.launch {
            while (isActive) {
                for (feedId in feedIds.toList()) {
                    val payload = withContext(Dispatchers.IO) { fetchFeed(feedId) }
                    if (payload != null && payload != feedData[feedId]) {
                        feedData[feedId] = payload
                        pushFeed(feedId, payload)
                    }
                }
                delay(FEED_REFRESH_MS)
            }
        }
    }

    /** Load the Composition into the WebView. */
    private fun loadComposition(composition: CompositionData) {
        val wPx = composition.width?.toIntOrNull() ?: 625
        val hPx = composition.height?.toIntOrNull() ?: 625
        Log.d(TAG, "Rendering composition '${composition.name}' (${wPx}x$hPx), objects: ${composition.objects.size}")

        feedIds.clear()
        val html = buildCompositionHtml(composition.objects, wPx, hPx)
        webView?.loadDataWithBaseURL("https://vendor.example", html, "text/html", "UTF-8", null)
        if (feedIds.isNotEmpty()) startFeedLoop()
    }

    private fun setupWebView() {
        webView?.let { wv ->
            wv.applyRenderingMode()

            wv.settings.apply {
                javaScriptEnabled = true
                textZoom = 100
                domStorageEnabled = true
                allowFileAccess = true
                allowContentAccess = true
                mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                useWideViewPort = true
                loadWithOverviewMode = true
                mediaPlaybackRequiresUserGesture = false
            }

            wv.webChromeClient = WebChromeClient()

            wv.webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    Log.d(TAG, "Composition HTML loaded")
                    pageReady = true
                    // The page binds feeds as they arrive; replay any that landed before it
                    // finished loading rather than waiting for the network again.
                    feedData.forEach { (feedId, payload) -> pushFeed(feedId, payload) }
                }

                @Deprecated("Deprecated in Java")
                override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                    Log.e(TAG, "Error rendering composition: $description")
                }
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_webview, container, false)
        webView = view.findViewById(R.id.web_view)
        setupWebView()
        return view
    }

    override fun onDestroyView() {
        feedJob?.cancel()
        feedJob = null
        pageReady = false
        super.onDestroyView()
        webView?.apply { stopLoading(); webChromeClient = null; removeAllViews(); destroy() }
        webView = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val composition = media?.settings?.composition
        if (composition == null) {
            Log.e(TAG, "No composition data found in media settings, skipping")
            playNextMedia()
            return
        }
        loadComposition(composition)
    }
}
