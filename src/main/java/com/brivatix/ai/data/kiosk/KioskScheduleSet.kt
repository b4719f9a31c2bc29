/*
 * Holds a kiosk's whole schedule: campaign entries, approvals, interrupts and an optional time
 * zone, with JSON parsing and writing. Parsing skips items that fail to parse. It keeps the first
 * campaign for each campaign id and the first approval for each request id, and it keeps every
 * interrupt. A null input yields the shared EMPTY set.
 */
package com.brivatix.ai.data.kiosk

import org.json.JSONArray
import org.json.JSONObject

data class KioskScheduleSet(
    val timeZone: String?,
    val entries: List<KioskScheduleEntry>,
    val approvals: List<KioskApproval> = emptyList(),
    val interrupts: List<KioskInterrupt> = emptyList(),
) {
    /**
     * Gives the distinct version ids of all entries, since several entries can share one.
     */
    val versionIds: Set<String> get() = entries.mapTo(mutableSetOf()) { it.payload.versionId }
    /**
     * When several interrupts are active at nowMs, list order decides which one is returned.
     */
    fun interruptAt(nowMs: Long): KioskInterrupt? = interrupts.firstOrNull { it.activeAt(nowMs) }

    /**
     * A missing time zone is written as JSON null rather than left out.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("time_zone", timeZone ?: JSONObject.NULL)
        .put("campaigns", JSONArray().apply { entries.forEach { put(it.toJson()) } })
        .put("approvals", JSONArray().apply { approvals.forEach { put(it.toJson()) } })
        .put("interrupts", JSONArray().apply { interrupts.forEach { put(it.toJson()) } })

    companion object {
        val EMPTY = KioskScheduleSet(null, emptyList())
        fun fromJson(json: JSONObject?, frontendBase: String): KioskScheduleSet {
            if (json == null) return EMPTY
            // De-duplicate by campaign id (first wins).
            val entries = mutableListOf<KioskScheduleEntry>()
            // Null ids are tracked as well, so at most one entry with a null campaign id survives.
            val seen = mutableSetOf<String?>()
            val items = json.optJSONArray("campaigns")
            if (items != null) for (i in 0 until items.length()) {
                val entry = KioskScheduleEntry.fromJson(items.optJSONObject(i), frontendBase) ?: continue
                if (seen.add(entry.payload.campaignId)) entries.add(entry)
            }
            val approvals = mutableListOf<KioskApproval>()
            val approvalIds = mutableSetOf<String?>()
            val approvalItems = json.optJSONArray("approvals")
            if (approvalItems != null) for (i in 0 until approvalItems.length()) {
                val approval = KioskApproval.fromJson(approvalItems.optJSONObject(i)) ?: continue
                if (approvalIds.add(approval.requestId)) approvals.add(approval)
            }
            val interrupts = mutableListOf<KioskInterrupt>()
            val interruptItems = json.optJSONArray("interrupts")
            if (interruptItems != null) for (i in 0 until interruptItems.length()) {
                KioskInterrupt.fromJson(interruptItems.optJSONObject(i))?.let { interrupts.add(it) }
            }
            // An empty time zone string becomes null.
            val timeZone = json.text("time_zone").takeIf { it.isNotEmpty() }
            return KioskScheduleSet(timeZone, entries, approvals, interrupts)
        }
    }
}
