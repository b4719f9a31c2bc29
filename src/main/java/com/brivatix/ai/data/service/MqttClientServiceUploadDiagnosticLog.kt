/*
 * Reads the MAC address from stored device details, uploads the diagnostic log under the topic,
 * and publishes the success or failure as a player log.
 */
package com.brivatix.ai.data.service

import com.brivatix.ai.data.diagnostics.DiagnosticLogUploader
import com.brivatix.ai.utils.LogLevel
import org.json.JSONObject

/** Uploads the diagnostic log and publishes the outcome as a player log. */
internal suspend fun MqttClientService.uploadDiagnosticLog(topic: String) {
    // A missing pref, invalid JSON or absent data.macAddress all yield an empty string, so the
    // upload still proceeds.
    val mac = runCatching {
        JSONObject(mPref.getString("device.details") ?: "").optJSONObject("data")?.optString("macAddress")
    }.getOrNull().orEmpty()
    val result = DiagnosticLogUploader.upload(topic, mac)
    if (result.ok) {
        publishPlayerLog(topic, "Diagnostic log uploaded", LogLevel.INFO)
    } else {
        publishPlayerLog(topic, "Diagnostic upload failed: ${result.message}", LogLevel.ERROR)
    }
}
