/*
 * Pairs a kiosk payload with its schedule and a source tag, writing them as one flat JSON object
 * and reading that object back.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONObject

data class KioskScheduleEntry(val payload: KioskPayload, val schedule: KioskSchedule, val source: String = "player") {
    fun toJson(): JSONObject = payload.toJson().put("schedule", schedule.toJson()).put("source", source)
    companion object {
        fun fromJson(json: JSONObject?, frontendBase: String): KioskScheduleEntry? {
            val payload = KioskPayload.fromJson(json, frontendBase) ?: return null
            json!!
            // Any source other than "group", including a missing one, is read as "player".
            return KioskScheduleEntry(payload, KioskSchedule.fromJson(json.optJSONObject("schedule")), if (json.text("source") == "group") "group" else "player")
        }
    }
}
