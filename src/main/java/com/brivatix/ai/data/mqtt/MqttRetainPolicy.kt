/*
 * Uses the configured retain flag when one is set, and otherwise retains only topics ending in
 * "/player_status".
 */
package com.brivatix.ai.data.mqtt

object MqttRetainPolicy {
    private const val STATUS_SUFFIX = "/player_status"

    fun retain(topic: String, configuredRetainFlag: Boolean?): Boolean = configuredRetainFlag ?: topic.endsWith(STATUS_SUFFIX)
}
