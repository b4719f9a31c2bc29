/*
 * Adapts publishConfigurationResult into a two-argument function value, so a setting and its
 * ConfigurationReport.Facts can be handed on as a callback.
 */
package com.brivatix.ai.data.service

import com.brivatix.ai.data.settings.ConfigurationReport
import com.brivatix.ai.domain.Setting

internal class MqttClientServicePublishConfiguration(private val receiver: MqttClientService) :
    (Setting, ConfigurationReport.Facts) -> Unit {
    override fun invoke(setting: Setting, facts: ConfigurationReport.Facts) {
        receiver.publishConfigurationResult(setting, facts)
    }
}
