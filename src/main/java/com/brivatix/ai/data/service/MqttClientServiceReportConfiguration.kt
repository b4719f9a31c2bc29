/*
 * Adapts reportConfiguration into a plain (Setting) -> Unit function value so it can be passed as
 * a callback.
 */
package com.brivatix.ai.data.service

import com.brivatix.ai.domain.Setting

/** Forwards a setting to the service's configuration report. */
internal class MqttClientServiceReportConfiguration(private val receiver: MqttClientService) : (Setting) -> Unit {
    override fun invoke(setting: Setting) {
        receiver.reportConfiguration(setting)
    }
}
