/*
 * Sets this WebView's layer type from the PlayerConfig.legacyWebView flag.
 */
package com.brivatix.ai.ui.fragments.webview

import android.view.View
import android.webkit.WebView
import com.brivatix.ai.data.settings.PlayerConfig

/**
 * Applies the configured layer type to this WebView based on
 * [PlayerConfig.legacyWebView].
 *
 * The default render mode is `LAYER_TYPE_NONE`; when the legacy flag is set,
 * the WebView is switched to `LAYER_TYPE_SOFTWARE`.
 */
fun WebView.applyRenderingMode() {
    // The flag is read at call time, so a later change takes effect only on the next call.
    setLayerType(
        if (PlayerConfig.legacyWebView) View.LAYER_TYPE_SOFTWARE else View.LAYER_TYPE_NONE,
        null
    )
}
