/*
 * A forced connect is never retried, and neither is one that failed because the client is already
 * connected or a connect is in progress; a null reason code allows a retry.
 */
package com.brivatix.ai.data.mqtt

object MqttConnectRetry {
    const val REASON_CLIENT_CONNECTED = 32100

    const val REASON_CONNECT_IN_PROGRESS = 32110

    fun shouldRetry(reasonCode: Int?, forced: Boolean): Boolean = !forced && reasonCode != REASON_CLIENT_CONNECTED && reasonCode != REASON_CONNECT_IN_PROGRESS
}
