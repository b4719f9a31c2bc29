/*
 * Keeps diagnostic reports as one JSON file per event id and delivers them through a
 * caller-supplied publish function. save writes each report to a .tmp file, syncs it, renames it
 * to <event_id>.json and then trims the directory to capacity. pending reads the .json files back
 * oldest first, and flush publishes the matching ones, deleting a file only when its onAck
 * callback runs. The inFlight map is the state flush shares with those callbacks: it stamps each
 * attempt so that an unanswered report waits a minute before it is sent again. Every public method
 * and both callbacks lock the same instance, so file work and stamps never interleave.
 */
package com.brivatix.ai.data.diagnostics

import com.google.gson.Gson
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedHashMap

/**
 * The durable, bounded queue for diagnostic reports.
 *
 * Each report is written to its own file (atomic temp + rename, synced before the rename) so a
 * crash or power cut mid-write can never leave a torn report under its final name.
 *
 * @param directory directory that holds the undelivered reports.
 * @param capacity  how many report files are kept after a save; files beyond it are deleted.
 */
class IncidentStore(
    private val directory: File,
    private val capacity: Int = 32
) {

    private val gson = Gson()

    /** event ids published but not yet acknowledged by the broker, with the time of the attempt. */
    private val inFlight = LinkedHashMap<String, Long>()

    /** Every pending report, oldest first. Corrupt files are skipped. */
    @Synchronized
    fun pending(): List<IncidentReport> =
        files().mapNotNull { file ->
            try {
                // readText and fromJson can throw on unreadable or malformed files; the catch
                // below turns each of those into null, so one bad file never hides the others.
                gson.fromJson(file.readText(), IncidentReport::class.java)
                    // a renamed or copied file must never inject an event under a different id
                    ?.takeIf { it.event_id == file.nameWithoutExtension && it.action == "player_logs" }
            } catch (e: Exception) {
                null
            }
        }

    /**
     * Persists one report durably.
     *
     * @throws IllegalStateException if the directory cannot be created, or the rename committing
     *                               the report failed.
     * @throws java.io.IOException   if writing or syncing the temp file failed.
     */
    @Synchronized
    fun save(report: IncidentReport) {
        // isDirectory is checked first because mkdirs returns false when it creates nothing, which
        // would fail an existing directory.
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IllegalStateException("Cannot create incident directory")
        }

        // A temp file is only ever left behind by a write that never committed — always junk.
        directory.listFiles { file -> file.extension == "tmp" }?.forEach { it.delete() }

        // Both names come from event_id, so saving the same id twice overwrites the earlier report
        // instead of queuing a duplicate.
        val destination = File(directory, "${report.event_id}.json")
        val temporary = File(directory, "${report.event_id}.tmp")

        // Commit discipline: the bytes reach stable storage BEFORE the rename publishes them,
        // otherwise a power cut can leave the final name pointing at an empty or torn report.
        FileOutputStream(temporary).use { stream ->
            stream.write(gson.toJson(report).toByteArray())
            // sync runs inside use, so the bytes reach the device before the stream closes and
            // before the rename below.
            stream.fd.sync()
        }
        if (!temporary.renameTo(destination)) {
            throw IllegalStateException("Cannot commit incident")
        }

        // Bound the queue: the oldest reports beyond capacity go, the newest are kept.
        files().dropLast(capacity).forEach {
            it.delete()
            // The deleted report's stamp goes too, so inFlight never keeps ids for files that save
            // removed.
            inFlight.remove(it.nameWithoutExtension)
        }
    }

    /**
     * Publishes pending reports addressed to [topic] through [publish], which is handed the JSON
     * payload and two callbacks: `onAck` once the broker acknowledged the report, `onFailure`
     * otherwise.
     *
     * - Reports are removed **only after** the broker acknowledged them.
     * - A report whose last attempt is younger than a minute is not published again.
     * - Reports addressed to a different code stay untouched; reports with a blank code are
     *   published under [topic].
     *
     * @param topic   the topic of the live connection.
     * @param now     the current time in milliseconds.
     * @param limit   the most matching reports one flush considers. [Int.MAX_VALUE] takes the
     *                whole queue.
     * @param publish called once per report.
     */
    @Synchronized
    fun flush(
        topic: String,
        now: Long,
        limit: Int = Int.MAX_VALUE,
        publish: (payload: String, onAck: () -> Unit, onFailure: () -> Unit) -> Unit
    ) {
        if (topic.isBlank()) return

        // Reports with a blank player_code go to whichever live topic flushes first.
        val mine = pending().filter { it.player_code == topic || it.player_code.isBlank() }

        // limit counts matching reports, including those the retry window skips below: with limit
        // 5 and three recent stamps, only two are published.
        for (report in mine.take(limit)) {
            // Example: a report stamped at 100_000 is skipped by a flush at 130_000 (30_000 <
            // 60_000) and sent again by one at 160_000.
            val last = inFlight[report.event_id]
            // Retry window of one minute per report.
            if (last != null && now - last < 60_000L) continue

            // Stamped before the exchange starts: a timeout is as unknown as an error.
            inFlight[report.event_id] = now

            try {
                // The callbacks may run during publish or later. Because @Synchronized locks are
                // reentrant, a call made synchronously inside publish still reaches acknowledge or
                // retry.
                publish(
                    gson.toJson(report),
                    { acknowledge(report.event_id) },
                    { retry(report.event_id) }
                )
            } catch (e: Exception) {
                // A throwing publish clears the stamp just as onFailure does, so the report can go
                // out on the very next flush instead of waiting a minute.
                retry(report.event_id)
            }
        }
    }

    @Synchronized
    private fun acknowledge(eventId: String) {
        // The file is deleted by name, so an ack for a report that save already trimmed finds
        // nothing to delete.
        File(directory, "$eventId.json").delete()
        inFlight.remove(eventId)
    }

    @Synchronized
    private fun retry(eventId: String) {
        // Only the stamp is dropped; the file stays queued for the next flush.
        inFlight.remove(eventId)
    }

    /** The report files, oldest first by modification time. */
    private fun files(): List<File> =
        directory.listFiles { file -> file.extension == "json" }
            ?.sortedBy { it.lastModified() }
            ?: emptyList()
}
