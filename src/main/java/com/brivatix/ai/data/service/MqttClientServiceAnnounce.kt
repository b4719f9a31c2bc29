/*
 * Extension that delegates announcing to the service's remoteControl object.
 */
package com.brivatix.ai.data.service

internal suspend fun MqttClientService.announceRemoteControl() {
    remoteControl.announce()
}
