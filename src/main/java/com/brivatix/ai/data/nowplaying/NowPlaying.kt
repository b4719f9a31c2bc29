/*
 * Turns a playback State into the now_playing JSON envelope and limits how often equal states are
 * re-sent. keyFor derives the state key, build writes every field (unknown ones as explicit JSON
 * null) plus the send time, and Throttle decides whether a send may go out. build does no
 * throttling itself, so any shouldSend check before it is left to the caller. Throttle's fields
 * are the only mutable state here, and each instance tracks a single stream of sends.
 */
package com.brivatix.ai.data.nowplaying

import org.json.JSONException
import org.json.JSONObject

/**
 * Now-Playing helpers: builds the realtime `now_playing` envelope and answers
 * the `request_now_playing` ask.
 *
 * Optional fields are emitted as explicit JSON null in the wire object, never
 * omitted.
 */
object NowPlaying {
    const val ACTION = "now_playing"
    const val ACTION_REQUEST = "request_now_playing"

    const val INTERACTIVITY_PLAYBACK_TYPE = "create_interactivity"
    const val INTERACTIVITY_PREFIX = "interactivity_"

    /** Reason taxonomy. */
    const val REASON_OFF_HOURS = "off_hours"
    const val REASON_NO_CONTENT = "no_content"
    /**
     * Off-hours and no-content states use the same word as both key and reason.
     */
    const val KEY_OFF_HOURS = "off_hours"
    const val KEY_NO_CONTENT = "no_content"

    /**
     * Canonical current state. [key], [reason] and [startedAt] are always
     * present; [name] may be null. Optional fields are null when unknown and are
     * emitted as explicit JSON null in the wire object (never omitted).
     */
    data class State(
        val key: String,                 // campaignId | "interactivity_<campaignId>" | "off_hours" | "no_content"
        val name: String?,               // display name
        val reason: String,              // why this state is shown, e.g. REASON_OFF_HOURS / REASON_NO_CONTENT
        val childIndex: Int? = null,     // 0-based active child in a schedule; null when inapplicable
        val childId: String? = null,     // stable child id where available
        val childName: String? = null,   // child name
        // null/blank = unresolved; emitted as JSON null
        val mediaUrl: String? = null,    // bytes URL, or null
        val mediaType: String? = null,   // media kind, or null
        val startedAt: Long,             // this episode's transition time, epoch ms
        val durationS: Number? = null,   // known seconds, fractional preserved; non-positive is sent as null
        val zoneCount: Int? = null       // number of zones the active content uses, or null
    )

    /**
     * Gives interactivity playback its own key apart from the plain campaign. ("42",
     * "create_interactivity") yields "interactivity_42", an id already carrying the prefix is kept
     * as is, and any other or null playback type returns the id unchanged.
     */
    fun keyFor(campaignId: String, playbackType: String?): String =
        if (playbackType == "create_interactivity" && !campaignId.startsWith("interactivity_"))
            "interactivity_$campaignId" else campaignId

    /** Wire string for an optional value: null or blank -> JSON null. */
    private fun orNull(s: String?): Any = s?.ifBlank { null } ?: JSONObject.NULL

    /** Envelope built field-by-field. */
    @Throws(JSONException::class)
    fun build(state: State, sentAt: Long): JSONObject =
        JSONObject()
            .put(
                "action", ACTION,
            ).put("sender", "android").put(
                "data",
                JSONObject()
                    .put("key", state.key)
                    .put("name", orNull(state.name))
                    .put("reason", state.reason)
                    .put("child_index", state.childIndex ?: JSONObject.NULL)
                    .put("child_id", orNull(state.childId))
                    .put("child_name", orNull(state.childName))
                    .put("media_url", orNull(state.mediaUrl))
                    .put("media_type", orNull(state.mediaType))
                    .put("started_at", state.startedAt)
                    .put(
                        "duration_s",
                        state.durationS?.takeIf { it.toDouble() > 0.0 } ?: JSONObject.NULL,
                    )
                    .put("zone_count", state.zoneCount ?: JSONObject.NULL)
                    .put("sent_at", sentAt),
            )

    /**
     * Per-channel guard keyed on (key, childIndex): a re-send fires only when
     * either dimension changed OR [windowMs] elapsed since the last accepted
     * send. An accepted send is recorded.
     */
    class Throttle(private val windowMs: Long = 300) {
        private var lastKey: String? = null
        private var lastChildIndex: Int? = null
        // Long.MIN_VALUE means nothing has been accepted yet, so the first call always sends.
        private var lastAt: Long = Long.MIN_VALUE

        // Synchronized so the comparison and the recording happen as one step when threads share
        // an instance.
        @Synchronized
        fun shouldSend(key: String, childIndex: Int?, now: Long): Boolean {
            if (key == lastKey && childIndex == lastChildIndex && lastAt != Long.MIN_VALUE) {
                val elapsed = now - lastAt
                // With the default 300 ms window and an accepted send at 1000, the same key and
                // child at 1200 gives 200 and is refused, while 1300 gives 300 and passes. A
                // negative elapsed, from a clock that moved back, also passes.
                if (elapsed >= 0 && elapsed < windowMs) return false
            }
            // Only accepted sends reach this point, so a refused call never pushes the window
            // forward.
            lastKey = key
            lastChildIndex = childIndex
            lastAt = now
            return true
        }
    }
}
