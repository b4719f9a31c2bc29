/*
 * Holds one published kiosk version and converts it to and from JSON. fromJson rejects payloads
 * that lack a campaign id, a version id or an HTTP url, and it derives the player URL from the
 * frontend base when needed.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONObject

/** One published kiosk render: where it lives + which version. */
data class KioskPayload(
    val campaignId: String,
    val name: String,
    val versionId: String,
    val versionNo: Int,
    val publishedAt: String,
    val url: String,
    val playerUrl: String,
) {
    /**
     * Falls back to the campaign id when the name is empty, so name "" with campaignId "c1" and
     * versionNo 3 reads "c1 v3".
     */
    val label: String get() = "${name.ifEmpty { campaignId }} v$versionNo"

    fun toJson(): JSONObject = JSONObject()
        .put("campaign_id", campaignId)
        .put("name", name)
        .put("version_id", versionId)
        .put("version_no", versionNo)
        .put("published_at", publishedAt)
        .put("url", url)
        .put("player_url", playerUrl)

    companion object {
        /** Parse the API response; null if it's not a valid, displayable kiosk payload. Tolerant. */
        fun fromJson(json: JSONObject?, frontendBase: String): KioskPayload? {
            if (json == null) return null
            val campaignId = json.text("campaign_id")
            val versionId = json.text("version_id")
            val url = json.text("url")
            val uri = httpUri(url)
            if (campaignId.isEmpty() || versionId.isEmpty() || uri == null) return null
            // A missing player URL, or one on the same host as `url`, is replaced by the kiosk page URL.
            val rawPlayerUrl = json.text("player_url")
            val playerUri = httpUri(rawPlayerUrl)
            // The host comparison can use uri without a null check because the early return above
            // has already ruled out a null uri.
            val playerUrl = if (playerUri == null || playerUri.host == uri.host) {
                kioskPageUrl(url, frontendBase)
            } else {
                rawPlayerUrl
            }
            // Accepts a JSON number or a numeric string, and anything else, including a missing
            // key, becomes 0; so "7" gives 7 and "v7" gives 0.
            val versionNo = json.opt("version_no").let {
                (it as? Number)?.toInt() ?: it?.toString()?.toIntOrNull() ?: 0
            }
            return KioskPayload(
                campaignId = campaignId,
                name = json.text("name"),
                versionId = versionId,
                versionNo = versionNo,
                publishedAt = json.text("published_at"),
                url = url,
                playerUrl = playerUrl,
            )
        }
    }
}
