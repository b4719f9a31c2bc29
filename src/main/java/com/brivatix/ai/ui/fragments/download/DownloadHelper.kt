/*
 * Walks campaign zone trees, recursing into nested campaigns, to collect the media URLs that need
 * downloading and, separately, the web-app URLs. Results go into two object-level sets, so the
 * same URL found in several zones appears only once. Each synchronized getter clears its set,
 * refills it through the recursive filter and returns a copy. downloadMedia downloads nothing
 * itself and only reports whether a download screen is needed.
 */
package com.brivatix.ai.ui.fragments.download

import android.content.Context
import android.net.Uri
import android.util.Log
import com.brivatix.ai.adslot.playback.AdSlotDownloadExtension
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.utils.FileUtils

object DownloadHelper {

    private const val TAG = "DownloadHelper"

    /**
     * These sets are filled only by the private filters, which run only inside the synchronized
     * getters.
     */
    private val downloadableMediaSet = mutableSetOf<String>()
    private val downloadWebAppsSet = mutableSetOf<String>()

    private fun filterWebApps(zones: List<CampaignZone>, context: Context) {
        try {
            zones.forEach { zone ->
                Log.d(TAG, "filterZones: $zone")
                zone.mediaItems.forEach { mediaItem ->

                    when (mediaItem.mediaType) {
                        "nested_campaign", "campaign" -> {
                            val nestedZones = mediaItem.zones
                            if (!nestedZones.isNullOrEmpty()) {
                                filterWebApps(nestedZones, context)
                            }
                        }

                        "web_app_instance" -> {
                            // The raw instance URL is stored here, whereas filterZones stores it
                            // with a download path segment added.
                            downloadWebAppsSet.add(mediaItem.mediaUrl)
                        }
                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "filterZones: ", e)
        }
    }

    /**
     * Filter zones to collect downloadable media URLs, recursing into nested
     * campaigns. Also adds the file URLs collected by AdSlotDownloadExtension.
     */
    private fun filterZones(zones: List<CampaignZone>, context: Context) {
        // The ad-slot URLs are collected at every recursion level, because each nested call runs
        // this again with its own zones.
        try {
            // Collect downloadable file URLs provided by the ad-slot extension.
            for (apiDataUrl in AdSlotDownloadExtension.collectDownloadUrls(zones)) {
                if (FileUtils.hasDownloadable(context, apiDataUrl)) {
                    downloadableMediaSet.add(apiDataUrl)
                }
            }

            zones.forEach { zone ->
                Log.d(TAG, "filterZones: $zone")
                zone.mediaItems.forEach { mediaItem ->

                    when (mediaItem.mediaType) {
                        "nested_campaign", "campaign" -> {
                            val nestedZones = mediaItem.zones
                            if (!nestedZones.isNullOrEmpty()) {
                                filterZones(nestedZones, context)
                            }
                        }

                        "shape", "text" -> { /* shapes/text have no external media */
                        }

                        else -> {
                            val mediaUrl = when {
                                // Stickers use settings.remoteSrc when it is set and fall back to
                                // mediaUrl.
                                mediaItem.mediaType == "sticker" ->
                                    mediaItem.settings?.remoteSrc ?: mediaItem.mediaUrl

                                mediaItem.mediaType == "web_app_instance" -> mediaItem.mediaUrl?.let {
                                    val uri = Uri.parse(it)
                                    val builder = uri.buildUpon()
                                    // Adds one path segment, so an instance URL ending in /apps/7
                                    // becomes /apps/7/download, and any query string is kept.
                                    builder.appendPath("download")
                                    builder.build().toString()
                                }

                                else -> mediaItem.mediaUrl
                            }

                            if (mediaUrl == null) {
                                Log.w(TAG, "media url null found $mediaItem")
                                // Skips only this media item, and the walk continues with the next
                                // one.
                                return@forEach
                            }

                            if (FileUtils.hasDownloadable(context, mediaUrl)) {
                                downloadableMediaSet.add(mediaUrl)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failure stops the rest of this level's walk but keeps the URLs already added. A
            // failure inside a nested call is caught there, and the parent carries on.
            Log.e(TAG, "filterZones: ", e)
        }
    }


    /**
     * Calls onComplete synchronously with true for an empty list. Otherwise it passes false, which
     * tells the caller to show the download screen.
     */
    fun downloadMedia(mediaList: List<String>, onComplete: (Boolean) -> Unit) {
        if (mediaList.isEmpty()) {
            Log.d(TAG, "No media to download.")
            onComplete(true)
            return
        }

        Log.d(TAG, "downloadMedia called for ${mediaList.size} items — signaling for download screen")
        // Always signal to show the download screen.
        onComplete(false)
    }

    @Synchronized
    fun getDownloadableMedia(campaigns: List<Campaign>, context: Context): List<String> {
        // The set is cleared on each call so URLs from an earlier campaign list never carry over,
        // and @Synchronized stops two callers from filling it at once.
        downloadableMediaSet.clear()
        campaigns.forEach {
            filterZones(it.zones, context)
        }
        Log.d(TAG, "getDownloadableMedia: ${downloadableMediaSet.size}")
        // Returns a copy in insertion order, so a later call that clears the set leaves this
        // result unchanged.
        return downloadableMediaSet.toList()
    }

    @Synchronized
    fun getWebApps(campaigns: List<Campaign>, context: Context): List<String> {
        // Follows the same clear, refill and copy steps as getDownloadableMedia, but over the
        // web-app set.
        downloadWebAppsSet.clear()
        campaigns.forEach {
            filterWebApps(it.zones, context)
        }
        Log.d(TAG, "getDownloadableMedia: ${downloadWebAppsSet.size}")
        return downloadWebAppsSet.toList()
    }
}
