/*
 * Decodes a raw push string into a schedule set, or null when the text is not a JSON object, the
 * action is unknown, or a campaign payload fails to parse. All three actions yield a
 * KioskScheduleSet: a single campaign wrapped in an always-on entry, a full schedule parsed from
 * data, or the empty set. clear is derived from the entry list rather than from the action.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONObject

/**
 * One decoded push message.
 *
 * Every command resolves to the same thing: a [KioskScheduleSet].
 */
class KioskMessage private constructor(
    /**
     * What to play, parsed from wire JSON.
     */
    val schedule: KioskScheduleSet,
) {
    /**
     * True whenever the schedule has no entries, including a kiosk_schedule whose data parses to
     * none.
     */
    val clear: Boolean get() = schedule.entries.isEmpty()

    companion object {
        fun parse(raw: String, frontendBase: String): KioskMessage? {
            val root = try {
                JSONObject(raw)
            } catch (_: Exception) {
                // Malformed text, or text that is not a JSON object, returns null instead of
                // throwing.
                return null
            }
            return when (root.optString("action")) {
                "publish_kiosk_campaign" -> {
                    val payload = KioskPayload.fromJson(root.optJSONObject("data"), frontendBase)
                        ?: return null
                    // A single campaign becomes a schedule that always plays it.
                    KioskMessage(
                        KioskScheduleSet(
                            null,
                            listOf(
                                KioskScheduleEntry(payload, KioskSchedule.ALWAYS)
                            )
                        )
                    )
                }

                "kiosk_schedule" -> {
                    val data = root.opt("data")
                    // Absent or JSON-null data reaches KioskScheduleSet.fromJson as null; any
                    // other non-object value, such as an array or string, rejects the message.
                    if (data != null && data != JSONObject.NULL && data !is JSONObject) return null
                    KioskMessage(KioskScheduleSet.fromJson(data as? JSONObject, frontendBase))
                }

                // A clear is an empty schedule.
                "clear_kiosk_campaign" -> KioskMessage(KioskScheduleSet.EMPTY)

                // Unknown actions are not understood by this build.
                else -> null
            }
        }
    }
}
