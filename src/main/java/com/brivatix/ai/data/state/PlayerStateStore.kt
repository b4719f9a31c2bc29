/*
 * Keeps content timestamps, sync status, file counts and a content hash in private
 * SharedPreferences, and turns them into the content-state fields of player_state.
 * onPlaylistReceived hashes a canonical form of each playlist, so a resend that differs only in
 * key order or volatile identity fields leaves content_change_at alone. onContentSynced records
 * one sync pass. Both methods write with apply and then send the PLAYER_STATE_CHANGED local
 * broadcast, asking listeners to publish again. toJson reads the current values back.
 */
package com.brivatix.ai.data.state

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.brivatix.ai.utils.TimeFormats
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Locale

/**
 * Persists the player's content state and builds the content-state part of
 * the `player_state` payload.
 *
 * Storage: private SharedPreferences `brivatix.player.state`.
 */
class PlayerStateStore(private val context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /** Epoch of the last content change, 0 when none was recorded. */
    fun contentChangeAt(): Long = prefs.getLong(KEY_CONTENT_CHANGE_AT, 0L)

    /** Epoch of the last content sync, 0 when none was recorded. */
    fun contentSyncedAt(): Long = prefs.getLong(KEY_CONTENT_SYNCED_AT, 0L)

    /** Clears every persisted value. */
    fun clear() {
        // This also drops the stored content hash, so the next onPlaylistReceived always counts as
        // a change, and toJson then reports null timestamps and zero counts.
        prefs.edit().clear().apply()
        Log.i(TAG, "Player state cleared")
    }

    /** Records a completed sync pass with its file counts. */
    fun onContentSynced(syncedFiles: Int, totalFiles: Int) {
        val now = System.currentTimeMillis()
        // A pass with totalFiles 0 counts as complete, as does syncedFiles above totalFiles; 3 of
        // 5 gives partial.
        val status = if (syncedFiles >= totalFiles) {
            PlayerStateKeys.SYNC_STATUS_COMPLETE
        } else {
            PlayerStateKeys.SYNC_STATUS_PARTIAL
        }
        prefs.edit()
            .putLong(KEY_CONTENT_SYNCED_AT, now)
            .putString(KEY_CONTENT_SYNC_STATUS, status)
            .putInt(KEY_CONTENT_SYNCED_FILES, syncedFiles)
            .putInt(KEY_CONTENT_TOTAL_FILES, totalFiles)
            .apply()
        Log.i(TAG, "Content synced at ${TimeFormats.iso(now)} ($syncedFiles/$totalFiles, $status)")
        notifyChanged()
    }

    /**
     * Records a playlist arrival.
     *
     * Hashes the canonical form of the playlist and compares it to the last
     * stored hash; only a different hash updates the change timestamp.
     * Returns true when the content changed.
     */
    fun onPlaylistReceived(payload: String): Boolean {
        // JSONObject throws when the payload is not a JSON object; in that case the raw text is
        // hashed, so any change to its formatting counts as a content change.
        val hash = try {
            hashPlaylist(payload)
        } catch (e: Exception) {
            Log.w(TAG, "Falling back to raw payload hash: ${e.message}")
            sha256(payload) // unparseable payload still gets a deterministic hash
        }
        // A missing stored hash never equals a computed one, so the first playlist after a clear
        // always records a change.
        if (prefs.getString(KEY_CONTENT_HASH, null) == hash) {
            Log.i(TAG, "Playlist re-sent with identical content — content_change_at unchanged")
            return false
        }
        val now = System.currentTimeMillis()
        prefs.edit()
            .putString(KEY_CONTENT_HASH, hash)
            .putLong(KEY_CONTENT_CHANGE_AT, now)
            .apply()
        Log.i(TAG, "Content changed at ${TimeFormats.iso(now)} (hash $hash)")
        notifyChanged()
        return true
    }

    /** Canonical form: keys sorted recursively, volatile fields dropped, no insignificant whitespace. */
    private fun canonicalize(node: Any?): String = when (node) {
        // Kotlin null and JSON null both become the bare token null, which differs from the quoted
        // string "null" that a text value produces.
        null, JSONObject.NULL -> "null"
        is JSONObject -> node.keys().asSequence()
            // Volatile keys are matched case-insensitively at every level.
            .filterNot { it.lowercase(Locale.ROOT) in VOLATILE_KEYS }
            .sorted()
            .joinToString(",", "{", "}") { key -> "\"$key\":${canonicalize(node.get(key))}" }
        is JSONArray -> (0 until node.length())
            .joinToString(",", "[", "]") { canonicalize(node.get(it)) }
        else -> "\"$node\"" // strings, numbers, booleans all serialize the same way
    }

    /** Hashes the `data` object when present, else the whole payload object. */
    private fun hashPlaylist(payload: String): String {
        // When data is absent or not an object, the whole root is hashed. For example,
        // {"data":{"b":1,"a":2},"sync_id":"x"} is canonicalized to {"a":"2","b":"1"} before
        // hashing.
        val root = JSONObject(payload)
        return sha256(canonicalize(root.optJSONObject("data") ?: root))
    }

    private fun notifyChanged() {
        requestPublish(context)
    }

    /**
     * Produces the digest as 64 lowercase hex characters; Kotlin's toByteArray encodes the input
     * as UTF-8.
     */
    private fun sha256(input: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(input.toByteArray())
            .joinToString("") { "%02x".format(it) }

    /** The content-state fields of `player_state`; unset timestamps and status are JSON null. */
    fun toJson(): JSONObject = JSONObject().apply {
        put(PlayerStateKeys.CONTENT_CHANGE_AT, TimeFormats.isoOrNull(contentChangeAt()) ?: JSONObject.NULL)
        put(PlayerStateKeys.CONTENT_SYNCED_AT, TimeFormats.isoOrNull(contentSyncedAt()) ?: JSONObject.NULL)
        put(PlayerStateKeys.CONTENT_SYNC_STATUS, prefs.getString(KEY_CONTENT_SYNC_STATUS, null) ?: JSONObject.NULL)
        // When no sync has been recorded, the file counts come out as 0 rather than JSON null.
        put(PlayerStateKeys.CONTENT_SYNCED_FILES, prefs.getInt(KEY_CONTENT_SYNCED_FILES, 0))
        put(PlayerStateKeys.CONTENT_TOTAL_FILES, prefs.getInt(KEY_CONTENT_TOTAL_FILES, 0))
    }

    companion object {
        private const val TAG = "PlayerStateStore"
        private const val PREF_NAME = "brivatix.player.state"
        private const val KEY_CONTENT_CHANGE_AT = "content_change_at"
        private const val KEY_CONTENT_SYNCED_AT = "content_synced_at"
        private const val KEY_CONTENT_SYNC_STATUS = "content_sync_status"
        private const val KEY_CONTENT_SYNCED_FILES = "content_synced_files"
        private const val KEY_CONTENT_TOTAL_FILES = "content_total_files"

        /** Volatile identity fields dropped before hashing. */
        private val VOLATILE_KEYS = setOf(
            "timestamp", "sent_at", "server_time", "published_at", "request_id", "message_id", "sync_id"
        )
        private const val KEY_CONTENT_HASH = "content_hash"

        /** Local broadcast asking for a player-state publish. */
        const val ACTION_PLAYER_STATE_CHANGED = "com.brivatix.ai.action.PLAYER_STATE_CHANGED"

        /** Sends the [ACTION_PLAYER_STATE_CHANGED] local broadcast. */
        fun requestPublish(context: Context) {
            // Delivery is in-process only; if no receiver is registered the broadcast simply goes
            // nowhere.
            LocalBroadcastManager.getInstance(context)
                .sendBroadcast(Intent(ACTION_PLAYER_STATE_CHANGED))
        }
    }
}
