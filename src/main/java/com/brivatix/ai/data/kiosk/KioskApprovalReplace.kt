/*
 * Holds one campaign the request would replace, written to JSON with the same keys fromJson reads.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONObject

/** One campaign this request would take over (`replaces` in the API). */
data class KioskApprovalReplace(
    val campaignId: String,
    val name: String,
    val schedule: KioskSchedule,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("campaign_id", campaignId)
        .put("name", name)
        .put("schedule", schedule.toJson())
}
