/*
 * Saves each connectivity event to two stores: a history of up to capacity entries and an outbox
 * of at most 50. Events whose JSON exceeds 8192 bytes are rejected. flush passes only the outbox,
 * with the value 5, to its store's flush.
 */
package com.brivatix.ai.data.diagnostics

import com.google.gson.Gson
import java.io.File

class ConnectivityJournal(directory: File, capacity: Int = 100) {
    private val history = IncidentStore(File(directory, "history"), capacity)
    private val outbox = IncidentStore(File(directory, "outbox"), minOf(capacity, 50))

    fun record(event: IncidentReport) {
        val bytes = Gson().toJson(event).toByteArray().size
        // The size is checked before either save, so an oversized event lands in neither store.
        require(bytes <= 8192) { "Connectivity event exceeds 8 KiB limit" }
        history.save(event)
        outbox.save(event)
    }

    fun flush(topic: String, now: Long, publish: (String, () -> Unit, () -> Unit) -> Unit) {
        outbox.flush(topic, now, 5, publish)
    }

    fun history(): List<IncidentReport> = history.pending()
}
