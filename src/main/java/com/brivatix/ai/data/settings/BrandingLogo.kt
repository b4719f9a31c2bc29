/*
 * Shows the branding logo in an ImageView: a configured logo URL is loaded through one shared Coil
 * loader, with the bundled logo as placeholder and as error image, and the bundled logo is set
 * directly when no URL is configured. A null view is ignored.
 */
package com.brivatix.ai.data.settings

import android.content.Context
import android.widget.ImageView
import coil.ImageLoader
import coil.request.ImageRequest
import com.brivatix.ai.R

object BrandingLogo {

    /**
     * Volatile so that the unlocked read in loader sees a loader another thread already published.
     */
    @Volatile
    private var cachedLoader: ImageLoader? = null

    fun apply(view: ImageView?) {
        view ?: return
        when (val url = PlayerConfig.logoUrl(view.context)) {
            null -> view.setImageResource(R.drawable.logo)
            else -> loader(view.context).enqueue(
                ImageRequest.Builder(view.context)
                    .data(url)
                    .target(view)
                    .placeholder(R.drawable.logo)
                    .error(R.drawable.logo)
                    .crossfade(false)
                    .build()
            )
        }
    }

    // One shared loader, created lazily on the application context.
    private fun loader(context: Context): ImageLoader {
        cachedLoader?.let { return it }
        // Re-checked under the lock so that two threads racing past the first check still build
        // only one loader.
        return synchronized(this) {
            cachedLoader ?: ImageLoader.Builder(context.applicationContext)
                // Cache logo responses whatever cache headers the server sends.
                .respectCacheHeaders(false)
                .build().also { cachedLoader = it }
        }
    }
}
