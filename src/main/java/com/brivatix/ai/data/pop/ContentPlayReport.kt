/*
 * Holds one content play as a record whose fields serialize with Gson under snake_case JSON keys,
 * with the trailing campaign, zone and touch fields defaulting to null. The companion holds the
 * status and reason strings used in the record. normalizeReason folds free-form reason strings
 * into that fixed reason set.
 */
package com.brivatix.ai.data.pop

import com.google.gson.annotations.SerializedName

/**
 * Per-item play record for proof-of-play reporting.
 */
data class ContentPlayReport(
    @SerializedName("content_id")
    val contentId: String,

    @SerializedName("play_count")
    val playCount: Int,

    @SerializedName("played_at")
    val playedAt: String,

    @SerializedName("playback_time")
    val playbackTime: Int,

    @SerializedName("status")
    val status: String,

    @SerializedName("playback_reason")
    val playbackReason: String,

    @SerializedName("client_event_id")
    val clientEventId: String,

    @SerializedName("user_touched")
    val userTouched: Boolean? = null,

    @SerializedName("campaign_id")
    val campaignId: String? = null,

    @SerializedName("zone_id")
    val zoneId: Int? = null,

    @SerializedName("zone_name")
    val zoneName: String? = null,
) {
    companion object {
        const val STATUS_COMPLETED = "completed"
        const val STATUS_FAILED = "failed"
        const val STATUS_PARTIAL = "partial"

        const val REASON_SCHEDULED = "scheduled"
        const val REASON_INTERACTIVITY = "interactivity"
        const val REASON_TRIGGER = "trigger"
        const val REASON_GEOFENCE = "geofence"
        const val REASON_FALLBACK = "fallback"
        const val REASON_ON_DEMAND = "on_demand"
        const val REASON_API = "api"

        /**
         * Reasons that pass through normalizeReason unchanged once trimmed and lowercased.
         */
        private val CONTRACT_REASONS = setOf(
            REASON_SCHEDULED,
            REASON_INTERACTIVITY,
            REASON_TRIGGER,
            REASON_GEOFENCE,
            REASON_FALLBACK,
            REASON_ON_DEMAND,
            REASON_API,
        )

        /** Maps a raw playback reason onto one of the contract reasons; unknown values become scheduled. */
        fun normalizeReason(raw: String?): String {
            // Null becomes an empty string here, which matches no case below and ends up as
            // scheduled; for example " Touch " becomes "touch".
            val reason = raw?.trim()?.lowercase().orEmpty()
            if (reason in CONTRACT_REASONS) return reason
            // Aliases map onto contract reasons, so "touch" gives interactivity and "on-demand"
            // gives on_demand, while any other string gives scheduled.
            return when (reason) {
                "create_interactivity", "touch", "touch_region",
                "key_press", "queue" -> REASON_INTERACTIVITY
                "run_interactivity", "ondemand", "on-demand" -> REASON_ON_DEMAND
                else -> REASON_SCHEDULED
            }
        }
    }
}
