/*
 * Holds one pending approval request. fromJson reads it from backend JSON and toJson writes it
 * back under the same snake_case keys. Expiry checks take the caller's clock as now rather than
 * reading time themselves.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONArray
import org.json.JSONObject

/**
 * A pending approval-required kiosk request the backend holds for this
 * screen.
 */
data class KioskApproval(
    val requestId: String,
    val campaignId: String,
    val name: String,
    val versionId: String,
    val versionNo: Int,
    val schedule: KioskSchedule,
    val replaces: List<KioskApprovalReplace>,
    /** epoch millis; null expires_at = no expiry. */
    val expiresAt: Long?,
    val url: String,
    val playerUrl: String,
) {
    /**
     * A null expiry never expires, and the request counts as expired from the exact expiry
     * millisecond onward.
     */
    fun expiredAt(now: Long): Boolean = expiresAt != null && now >= expiresAt

    /** "Expires in ..." string; null when no expiry applies. */
    fun expiresIn(now: Long): String? {
        val expiresAt = expiresAt ?: return null
        // Integer division truncates, so 90 seconds left gives 1, which reads "Expires in 1 min".
        // A time already past gives a negative value and falls into the first branch.
        val minutes = (expiresAt - now) / 60000
        return when {
            minutes < 1 -> "Expires in less than a minute"
            minutes < 60 -> "Expires in $minutes min"
            // Hours are shown up to 47; at 2880 minutes this fails and the days branch prints 2.
            minutes / 60 < 48 -> "Expires in ${minutes / 60} h"
            else -> "Expires in ${minutes / 1440} days"
        }
    }

    fun toJson(): JSONObject = JSONObject()
        .put("request_id", requestId)
        .put("campaign_id", campaignId)
        .put("name", name)
        .put("version_id", versionId)
        .put("version_no", versionNo)
        .put("schedule", schedule.toJson())
        .put("replaces", JSONArray().also { replaces.forEach { r -> it.put(r.toJson()) } })
        .put("expires_at", expiresAt?.let { isoUtc(it) } ?: JSONObject.NULL)
        .put("url", url)
        .put("player_url", playerUrl)

    companion object {
        /** Parse one backend-shape approval; null when missing or the request id is unsafe. */
        fun fromJson(json: JSONObject?): KioskApproval? {
            if (json == null) return null
            val requestId = json.text("request_id")
            // Only the request id is validated. If it fails SAFE_ID, the whole approval is
            // dropped, while the other fields are taken as found.
            if (!SAFE_ID.matches(requestId)) return null
            // A missing array gives an empty list, and entries that are not objects are skipped by
            // mapNotNull.
            val replaces = json.optJSONArray("replaces")?.let { array ->
                (0 until array.length()).mapNotNull { i ->
                    array.optJSONObject(i)?.let { r ->
                        KioskApprovalReplace(
                            campaignId = r.text("campaign_id"),
                            name = r.text("name").ifEmpty { "Another kiosk campaign" },
                            schedule = KioskSchedule.fromJson(r.optJSONObject("schedule")),
                        )
                    }
                }
            } ?: emptyList()
            // Accepts a number, truncated (3.9 becomes 3), or an integer string ("7" becomes 7).
            // Anything else, including an absent key or "7.5", becomes 0.
            val versionNo = when (val v = json.opt("version_no")) {
                is Number -> v.toInt()
                else -> v?.toString()?.toIntOrNull() ?: 0
            }
            return KioskApproval(
                requestId = requestId,
                campaignId = json.text("campaign_id"),
                name = json.text("name").ifEmpty { "Kiosk campaign" },
                versionId = json.text("version_id"),
                versionNo = versionNo,
                schedule = KioskSchedule.fromJson(json.optJSONObject("schedule")),
                replaces = replaces,
                expiresAt = parseIsoUtc(json.text("expires_at")),
                url = json.text("url"),
                playerUrl = json.text("player_url"),
            )
        }
    }
}
