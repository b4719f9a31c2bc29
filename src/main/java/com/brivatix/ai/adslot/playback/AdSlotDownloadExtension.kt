/*
 * Walks every zone's media list and, for entries typed ad_slot, gathers each item's non-blank
 * media URL into one flat list in zone, media and item order. Duplicate URLs are kept, and entries
 * with no payload add nothing.
 */
package com.brivatix.ai.adslot.playback

import com.brivatix.ai.domain.model.campaign.CampaignZone

/**
 * Collects media URLs from ad_slot items for download.
 * Does NOT execute any download — only returns the URLs.
 */
object AdSlotDownloadExtension {

    /**
     * Collect all non-blank ad_slot item media URLs from zones.
     */
    fun collectDownloadUrls(zones: List<CampaignZone>): List<String> {
        val urls = mutableListOf<String>()
        collectFromZones(zones = zones, urls = urls)
        // Returns a read-only copy, so callers cannot change the accumulator.
        return urls.toList()
    }

    private fun collectFromZones(zones: List<CampaignZone>, urls: MutableList<String>) {
        zones.forEach { zone ->
            zone.mediaItems.forEach { media ->
                if (media.mediaType == "ad_slot") {
                    val items = media.ad_slot?.items ?: emptyList()
                    items.forEach { item ->
                        item.mediaUrl?.takeIf { it.isNotBlank() }?.let { urls.add(it) }
                    }
                }
            }
        }
    }
}
