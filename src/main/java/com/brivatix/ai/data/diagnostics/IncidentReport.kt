/*
 * Holds one incident: its identity, app and device details, session, thread, stack and log text,
 * and the blocked time for hangs. Defaults fill in action, sender, type, a name equal to
 * incident_type, schema version 1 and empty details.
 */
package com.brivatix.ai.data.diagnostics

import androidx.annotation.Keep

/**
 * Keeps the class and its property names intact when the code is shrunk.
 */
@Keep
data class IncidentReport(
    val event_id: String,
    val incident_type: String,
    val date_time: String,
    val player_code: String,
    val app_version: String,
    val version_code: Int,
    val android_version: String,
    val device_model: String,
    val process_id: Int,
    val session_id: String,
    val thread_name: String,
    val campaign_id: String?,
    val stack_trace: String,
    val log: String,
    val blocked_duration_ms: Long = 0,
    val action: String = "player_logs",
    val sender: String = "android",
    val type: String = "ERROR",
    val name: String = incident_type,
    val schema_version: Int = 1,
    val diagnostic_details: Map<String, String> = emptyMap()
)
