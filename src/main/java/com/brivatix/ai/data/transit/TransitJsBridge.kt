/*
 * Exposes the data source's cached transit string to WebView JavaScript. Both methods read the
 * volatile field directly, so callers see whatever refresh last stored, or null before the first
 * value and after the final stop.
 */
package com.brivatix.ai.data.transit

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge so HTML content can read the latest transit data object.
 *
 * ```js
 * var transit = BrivaTixTransit.getTransitObject(); // string or null
 * if (BrivaTixTransit.hasTransitObject()) { ... }
 * ```
 */
class TransitJsBridge(
    private val transitDataSource: TransitDataSource
) {

    /** Returns the latest transit object, or null if none has been seen. */
    @JavascriptInterface
    fun getTransitObject(): String? = transitDataSource.latestTransitObject

    /** Returns true if a transit object has been received. */
    @JavascriptInterface
    fun hasTransitObject(): Boolean = transitDataSource.latestTransitObject != null

    companion object {
        const val JS_NAME = "BrivaTixTransit"

        /** JavaScript event name for transit updates. */
        const val JS_EVENT = "brivatix-transit"
    }
}
