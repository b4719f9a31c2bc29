/*
 * Builds the log line for a dropped server connection, chooses its severity, and lets Deduper hold
 * back repeats.
 */
package com.brivatix.ai.data.mqtt

import com.brivatix.ai.utils.LogLevel

object MqttLossLog {
    fun level(error: Throwable?, sinceReconnectMs: Long?): LogLevel = when {
        error == null -> LogLevel.WARNING
        // A loss with no error, or one within 15 s after the client's own reconnect, is logged as
        // a warning; a negative gap or a later loss is logged as an error.
        sinceReconnectMs != null && sinceReconnectMs in 0..OWN_RECONNECT_WINDOW_MS -> LogLevel.WARNING
        else -> LogLevel.ERROR
    }

    fun message(error: Throwable?): String {
        // Uses a non-blank error message first, then the exception's class name, then a fixed text
        // when there is no error.
        val reason = error?.message?.takeIf { it.isNotBlank() } ?: error?.javaClass?.simpleName ?: "connection closed"
        return "Lost connection to the BrivaTix server ($reason). Reconnecting automatically."
    }

    class Deduper {
        private var lastMessage: String? = null
        private var lastAt = Long.MIN_VALUE

        fun shouldLog(message: String, nowMs: Long): Boolean {
            // A message equal to the last one logged within the past 5 s is dropped. Dropped
            // repeats don't move lastAt, so a steady stream is logged about once every 5 s.
            val duplicate = message == lastMessage && nowMs - lastAt in 0 until DUPLICATE_WINDOW_MS
            if (!duplicate) {
                lastMessage = message
                lastAt = nowMs
            }
            return !duplicate
        }
    }

    const val OWN_RECONNECT_WINDOW_MS = 15_000L

    const val DUPLICATE_WINDOW_MS = 5_000L
}
