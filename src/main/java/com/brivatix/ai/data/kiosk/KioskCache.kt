/*
 * Persists kiosk documents and the campaign schedule as JSON files under one directory. All writes
 * go through write, which fills a .part file, syncs it and renames it into place. Readers
 * therefore get either the old or the new file, and any failure is turned into null. Writes, prune
 * and clear share the instance lock, while reads run unlocked.
 */
package com.brivatix.ai.data.kiosk

import java.io.File
import java.io.IOException

import org.json.JSONObject

/**
 * Kiosk offline cache. Only [KioskPayload]s with a safe version id are
 * persisted as documents.
 *
 * Layout under the cache dir:
 *  - docs/<safeVersionId>.json  {payload, document}
 *  - schedule.json              the saved campaign set
 */
class KioskCache(
    /** Cache subdirectory the stores live under. */
    val directory: File,
    private val frontendBase: String,
) {

    /**
     * Both paths are rebuilt on each access, so they always follow directory.
     */
    private val docs: File get() = File(directory, "docs")
    private val schedule: File get() = File(directory, "schedule.json")

    private fun doc(versionId: String) = File(docs, "$versionId.json")

    fun hasDocument(versionId: String): Boolean =
        SAFE_ID.matches(versionId) && doc(versionId).exists()

    /**
     * Returns null for an unsafe id, a missing file, unparsable JSON or an empty document field.
     */
    fun readDocument(versionId: String): String? = try {
        if (!SAFE_ID.matches(versionId) || !doc(versionId).exists()) null
        else JSONObject(doc(versionId).readText()).optString("document").ifEmpty { null }
    } catch (_: Exception) {
        null
    }

    /** Persist a document together with its payload; rejects unsafe version ids. */
    fun saveDocument(payload: KioskPayload, document: String) {
        // Checked before a path is built, so the id cannot place the file outside docs.
        if (!SAFE_ID.matches(payload.versionId)) throw IllegalArgumentException("unsafe version id")
        // The payload is stored next to the document so one file holds both.
        write(doc(payload.versionId), JSONObject()
            .put("payload", payload.toJson())
            .put("document", document)
            .toString())
    }

    fun saveSchedule(set: KioskScheduleSet) {
        write(schedule, set.toJson().toString())
    }

    /**
     * A corrupt or unreadable schedule file yields null instead of throwing.
     */
    fun readSchedule(): KioskScheduleSet? = try {
        if (!schedule.exists()) null
        else KioskScheduleSet.fromJson(JSONObject(schedule.readText()), frontendBase)
    } catch (_: Exception) {
        null
    }

    /**
     * Delete cached docs whose version id is not in [versionIds], and any
     * file in the docs folder that is not a `.json` document.
     */
    @Synchronized
    fun prune(versionIds: Set<String>) {
        try {
            docs.listFiles().orEmpty().forEach { file ->
                val name = file.name
                // Non-json leftovers such as "v1.json.part" get null here and are removed.
                val versionId = if (name.endsWith(".json")) name.removeSuffix(".json") else null
                if (versionId == null || versionId !in versionIds) file.delete()
            }
        } catch (_: Exception) {
        }
    }

    /** Wipe everything under [directory]. */
    @Synchronized
    fun clear() {
        // Deletes only the children, so directory itself remains and later writes can recreate
        // docs.
        try {
            directory.listFiles().orEmpty().forEach { it.deleteRecursively() }
        } catch (_: Exception) {
        }
    }

    /** Writes to a `.part` file first, then renames it over [target]. */
    @Synchronized
    private fun write(target: File, text: String) {
        // Creates docs on first write, since nothing else makes it.
        target.parentFile?.mkdirs()
        val tmp = File(target.path + ".part")
        tmp.outputStream().use { out ->
            out.write(text.toByteArray())
            // Syncs to disk before the rename, so the rename never exposes a partly written file.
            out.fd.sync()
        }
        // File.renameTo may fail when the target exists on some platforms. In that case the old
        // file is deleted and the rename retried, and if it fails again a readable IOException is
        // thrown.
        if (!tmp.renameTo(target)) {
            target.delete()
            if (!tmp.renameTo(target)) throw IOException("could not write ${target.name}")
        }
    }
}
