/*
 * Keeps up to 100 validated player attributes in memory and mirrors them to SharedPreferences as
 * one JSON string. The constructor loads that string once. After that, each put merges changes
 * into the in-memory map under one lock and rewrites the whole string only if something actually
 * changed. Each entry records its value, when it was set and the caller's source. fromJson and
 * toJson convert between org.json containers and plain lists so that values round-trip through
 * storage.
 */
package com.brivatix.ai.data.appsdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The PlayerAttributeStore — the durable, local record of player attributes.
 *
 * It merges partial changes — an explicit `null` deletes — never replacing the whole set.
 *
 * This persists as plain JSON entries under its own SharedPreferences name, as a single
 * serialized map under one key.
 */
@Singleton
class PlayerAttributeStore @Inject constructor(
    context: Context,
) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Guards entries and the writes to prefs; every public method takes it.
     */
    private val lock = Any()

    /** key → (value, updatedAt, source). */
    private val entries = LinkedHashMap<String, Entry>()

    /**
     * Runs inside the constructor, before the object can be shared, so load touches entries
     * without the lock.
     */
    init {
        load()
    }

    private fun load() {
        // With nothing stored yet, the store simply starts empty.
        val raw = prefs.getString(KEY_ENTRIES, null) ?: return
        try {
            val obj = JSONObject(raw)
            val iter = obj.keys()
            while (iter.hasNext()) {
                val key = iter.next()
                val entry = obj.optJSONObject(key) ?: continue
                // A missing value reads as null through fromJson, so the entry is then skipped.
                val value = AppSdkRules.normalizeAttributeValue(fromJson(entry.opt("value")))
                // A stored entry that no longer satisfies the rules is dropped rather than trusted.
                if (AppSdkRules.isValidAttributeKey(key) && value != null) {
                    entries[key] = Entry(
                        value = value,
                        updatedAt = entry.optLong("updated_at"),
                        source = entry.optString("source"),
                    )
                }
            }
        } catch (e: Exception) {
            // A raw string that is not a JSON object fails before any entry is added, so the store
            // starts empty; the unreadable string stays in prefs until the next save or clear
            // replaces it.
            Log.e(TAG, "stored player attributes are unreadable — starting empty", e)
        }
    }

    /**
     * Serializes every entry, not only the changed ones, so the stored string always mirrors the
     * whole map; it is called only while lock is held.
     */
    private fun save() {
        val obj = JSONObject()
        for ((key, entry) in entries) {
            obj.put(
                key,
                JSONObject()
                    .put("value", toJson(entry.value))
                    .put("updated_at", entry.updatedAt)
                    .put("source", entry.source),
            )
        }
        prefs.edit().putString(KEY_ENTRIES, obj.toString()).apply()
    }

    /** Clears the whole store. */
    fun clear() {
        synchronized(lock) {
            entries.clear()
            prefs.edit().remove(KEY_ENTRIES).apply()
        }
    }

    /**
     * Merges [changes] in, timestamping every applied entry with the current time. A `null`
     * value deletes the key. Returns the keys that actually changed, mapped to their new
     * value (`null` for a deletion). Anything that breaks the validation rules is dropped
     * and logged, keeping the rest.
     */
    fun put(changes: Map<String, Any?>, source: String): Map<String, Any?> {
        val applied = LinkedHashMap<String, Any?>()
        // Read once so that every entry applied by one call shares the same timestamp.
        val now = System.currentTimeMillis()
        synchronized(lock) {
            for ((key, rawValue) in changes) {
                if (!AppSdkRules.isValidAttributeKey(key)) {
                    Log.w(TAG, "dropping attribute with invalid key '$key' from $source")
                    continue
                }
                if (rawValue == null) {
                    // Deleting a key that is not set reports nothing.
                    if (entries.remove(key) != null) applied[key] = null
                    continue
                }
                val value = AppSdkRules.normalizeAttributeValue(rawValue)
                if (value == null) {
                    Log.w(TAG, "dropping attribute '$key' from $source: value breaks the rules")
                    continue
                }
                // The cap only blocks new keys, so at 100 entries existing keys can still be
                // updated or deleted; for example {"a" to 2} updates an existing a, while {"z" to
                // 1} for an absent z is dropped.
                if (!entries.containsKey(key) && entries.size >= AppSdkRules.MAX_ATTRIBUTES) {
                    Log.w(TAG, "dropping new attribute '$key' from $source: store is full")
                    continue
                }
                val previous = entries[key]?.value
                // An equal value keeps its old timestamp and source and is left out of the result;
                // lists compare element by element.
                if (previous != value) {
                    entries[key] = Entry(value, now, source)
                    applied[key] = value
                }
            }
            // A call that changes nothing skips the write; setting a key to its current value and
            // deleting an absent key returns an empty map and saves nothing.
            if (applied.isNotEmpty()) save()
        }
        return applied
    }

    /** When [key] last changed, or null if it isn't set. */
    fun updatedAt(key: String): Long? = synchronized(lock) { entries[key]?.updatedAt }

    /** The full current value of every key. */
    fun values(): Map<String, Any?> = synchronized(lock) { entries.mapValues { it.value.value } }

    /**
     * value is never null, because a deletion removes the entry instead.
     */
    private data class Entry(val value: Any, val updatedAt: Long, val source: String)

    companion object {
        private const val TAG = "PlayerAttributeStore"
        private const val PREFS_NAME = "brivatix.player.attributes"
        private const val KEY_ENTRIES = "entries"

        /** Unwraps org.json containers into plain Kotlin values, recursively. */
        fun fromJson(value: Any?): Any? = when {
            // org.json returns JSON null as JSONObject.NULL, so both forms map to Kotlin null.
            value == null || value == JSONObject.NULL -> null
            // Arrays become Lists element by element, nested arrays included; JSON objects fall
            // through unchanged.
            value is JSONArray -> (0 until value.length()).map { index -> fromJson(value.opt(index)) }
            else -> value
        }

        /** Wraps plain Kotlin values into org.json containers — the inverse of [fromJson]. */
        fun toJson(value: Any?): Any = when (value) {
            // Null becomes JSONObject.NULL so that a null inside a list is still written.
            null -> JSONObject.NULL
            is List<*> -> JSONArray().also { array -> value.forEach { item -> array.put(toJson(item)) } }
            else -> value
        }
    }
}
