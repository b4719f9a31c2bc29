/*
 * Maps a media item's type string to the fragment that renders it, and infers such a type string
 * from a URL. create matches the exact type string, builds the fragment and attaches the item as
 * its argument bundle. getMediaTypeFromUrl returns only types that create recognises, so a URL
 * typed by it always gets a fragment.
 */
package com.brivatix.ai

import android.os.Bundle
import android.util.Log
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.ui.fragments.BaseFragment
import com.brivatix.ai.ui.fragments.composition.CompositionRenderFragment
import com.brivatix.ai.ui.fragments.exoplayer.ExoPlayerFragment
import com.brivatix.ai.ui.fragments.image.ImageFragment
import com.brivatix.ai.ui.fragments.text.TextFragment
import com.brivatix.ai.ui.fragments.webview.WebViewFragment

object FragmentFactory {
    val VIDEO = "video"
    val VIDEO_MP4 = "video/mp4"
    private const val IMAGE = "image"
    const val IMAGE_SVG = "shape"
    private const val IMAGE_PNG = "image/png"
    private const val IMAGE_JPG = "image/jpg"
    private const val IMAGE_JPEG = "image/jpeg"
    private const val IMAGE_WEBP = "image/webp"
    val URL = "text/html"
    const val TEXT = "text"
    const val STICKER = "sticker"

    const val MEDIA_TYPE_CONTENT = "content"
    const val COMPOSITION = "composition"
    const val MEDIA_TYPE_CAMPAIGN = "campaign"
    const val NESTED_CAMPAIGN = "nested_campaign"
    const val WEB_APP_INSTANCE = "web_app_instance"


    /**
     * Creates the appropriate fragment based on the media type.
     */
    fun create(media: MediaItem): BaseFragment? {
        // Matching is exact and case-sensitive. Listed constants such as content, campaign and
        // nested_campaign hit no branch, so create returns null and no bundle is built.
        return when {
            media.mediaType== VIDEO || media.mediaType==VIDEO_MP4 -> ExoPlayerFragment()
            media.mediaType == IMAGE || media.mediaType == IMAGE_SVG ||
                    media.mediaType == IMAGE_PNG || media.mediaType == IMAGE_JPG ||
                    media.mediaType == IMAGE_JPEG || media.mediaType == IMAGE_WEBP ||
                    media.mediaType == STICKER -> ImageFragment()

            media.mediaType== URL || media.mediaType==WEB_APP_INSTANCE -> WebViewFragment()
            media.mediaType== TEXT -> TextFragment()
            media.mediaType==COMPOSITION -> CompositionRenderFragment()
            else -> null
        }?.apply {
            // The item is stored under a single-space key, so the receiving fragment must read it
            // with that same key.
            arguments = Bundle().apply { putSerializable(" ", media)
                Log.d("FragmentFactory","Media Received: ${media.toString()}")
            }
        }
    }

    /**
     * Returns a media type based on the file extension in the URL.
     */
    fun getMediaTypeFromUrl(url: String?): String {
        if (url.isNullOrBlank()) return "text/html"
        // The query string is cut off and the rest lowercased, so "Pic.PNG?w=2" becomes "pic.png"
        // and yields image/png.
        val cleanUrl = url.substringBefore("?").lowercase()
        return when {
            cleanUrl.endsWith(".png") -> IMAGE_PNG
            cleanUrl.endsWith(".jpg") -> IMAGE_JPG
            cleanUrl.endsWith(".jpeg") -> IMAGE_JPEG
            cleanUrl.endsWith(".webp") -> IMAGE_WEBP
            cleanUrl.endsWith(".mp4") -> VIDEO_MP4
            // These extensions give the plain "video" type, which create also sends to
            // ExoPlayerFragment.
            cleanUrl.endsWith(".mov")
                || cleanUrl.endsWith(".mkv")
                || cleanUrl.endsWith(".avi")
                || cleanUrl.endsWith(".webm") -> "video"
            // Both this branch and else give text/html, so any unrecognised URL opens in a
            // WebViewFragment.
            cleanUrl.startsWith("http://") || cleanUrl.startsWith("https://") -> URL
            else -> URL
        }
    }
}
