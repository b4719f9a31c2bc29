/*
 * Delegates entirely to IncidentReporter, passing the topic along with the service's
 * mqttClientHelper.
 */
package com.brivatix.ai.data.service

import com.brivatix.ai.data.diagnostics.IncidentReporter

/** Flushes stored incident reports to the given topic. */
internal suspend fun MqttClientService.flushIncidents(topic: String) {
    IncidentReporter.flush(topic, mqttClientHelper)
}
