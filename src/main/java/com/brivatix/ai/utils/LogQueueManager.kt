/*
 * Keeps a bounded in-memory queue of log entries for later batch reading, and pushes each new
 * entry to an optional listener as it arrives. addLog and retrieveLogs share one lock, so a drain
 * never sees a half-applied add. retrieveLogs empties the queue, so each entry is returned at most
 * once.
 */
package com.brivatix.ai.utils

import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale
import javax.inject.Singleton

@Singleton
class LogQueueManager {

    /**
     * ArrayDeque is not thread-safe, so every access goes through queueLock.
     */
    private val logQueue = ArrayDeque<LogEntry>()
    private val queueLock = Any()

    companion object {
        /** Beyond this many queued entries the oldest one is dropped. */
        const val MAX_QUEUED = 300
    }

    @Volatile
    private var onNewLogCallback: ((LogEntry) -> Unit)? = null


    /**
     * Adds a new log entry to the internal queue and triggers the `onNewLogCallback` if set.
     * The timestamp is automatically captured at the time of this method call via `getCurrentDateTime()`.
     *
     * @param action A short description of the action or event.
     * @param log The detailed log message.
     * @param type The [LogLevel] of the message (e.g., INFO, WARNING, ERROR).
     */
    fun addLog(action: String, log: String, type: LogLevel, name: String) {
        // Bound length and count up front so a runaway caller can't grow the queue without limit.
        val entry = LogEntry(action.take(128), log.take(2048), name.take(128), type, getCurrentDateTime(), "android")

        synchronized(queueLock) {
            // With 300 entries queued, a new add drops the oldest first, leaving 300.
            if (logQueue.size >= MAX_QUEUED) logQueue.removeFirst()
            logQueue.addLast(entry)
        }
        // Called outside the lock on the adding thread, so a slow listener does not block other
        // writers.
        onNewLogCallback?.invoke(entry)
    }

    /**
     * Returns a formatted string representing the current date and time.
     * Format: "yyyy-MM-dd HH:mm:ss"
     *
     * @return The current date and time as a String.
     */
    fun getCurrentDateTime(): String {
        // A fresh formatter per call avoids sharing a non-thread-safe SimpleDateFormat across
        // threads. The time uses the device's default time zone.
        val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        return formatter.format(Date())
    }

    /**
     * Retrieves all current log entries and clears the internal queue.
     *
     * @return A list of all queued [LogEntry] objects, possibly empty.
     */
    fun retrieveLogs(): List<LogEntry> {
        synchronized(queueLock) {
            val logs = logQueue.toList()
            logQueue.clear()
            return logs
        }
    }

    /**
     * Replaces any earlier listener; only one is held at a time.
     */
    fun setOnNewLogCallback(callback: (LogEntry) -> Unit) {
        onNewLogCallback = callback
    }
}
