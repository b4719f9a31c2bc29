/*
 * Holds one queued log record; LogQueueManager truncates its text fields and sets sender to
 * "android".
 */
package com.brivatix.ai.utils

data class LogEntry(
    val action: String,
    val log: String,
    val name: String,
    val type: LogLevel,
    val date_time: String,
    val sender: String
)
