/*
 * Serves a read-only, one-row identity cursor over IPC. query accepts only the player path under
 * AUTHORITY and checks the calling package against ALLOWED_CALLERS. It then reads the stored
 * player code and details JSON through SharedPrefsHelper. The name is parsed from that JSON, the
 * device key is the prefix plus the code, and paired reflects whether the JSON is present. Insert,
 * update and delete never change anything.
 */
package com.brivatix.ai.data.provider

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.util.Log

import com.google.gson.Gson
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.PlayerModel

/**
 * Exposes this player's identity to other apps on the same device.
 *
 * Only packages on an explicit caller allow-list may query it.
 *
 * Returns a single identity row (code, name, `sgx-`-prefixed code, `paired`)
 * — see [COLUMNS] for the exact contract.
 */
class PlayerIdentityProvider : ContentProvider() {

    override fun onCreate(): Boolean = true

    /** Returns `null` for unmatched URIs, refused callers or a missing context. */
    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor? {
        // This check runs first, so an unmatched URI returns null before the caller check or any
        // preference read.
        if (MATCHER.match(uri) != MATCH_PLAYER) return null

        // Refuse any package that is not on the allow-list.
        val caller = callingPackage
        // A null callingPackage is not in the set, so an unknown caller is refused as well.
        if (caller !in ALLOWED_CALLERS) {
            Log.w(TAG, "Refused identity query from $caller")
            return null
        }

        val ctx = context ?: return null
        val pref = SharedPrefsHelper(ctx)
        // Missing preferences become empty strings, so later checks only need isBlank.
        val playerCode = pref.getString("device.details.code") ?: ""
        val detailsJson = pref.getString("device.details") ?: ""
        val playerName = playerName(detailsJson)

        // No active registration -> empty cursor (caller treats it as "no assignment").
        val cursor = MatrixCursor(COLUMNS, 1)
        // The cursor already carries the column names, so callers get an empty result rather than
        // null when no code is stored.
        if (playerCode.isBlank()) return cursor

        val deviceKey = "$DEVICE_KEY_PREFIX$playerCode"
        // Values must follow COLUMNS order. paired only tests that the JSON is non-blank, so it
        // can be 1 while the name is empty after a failed parse. For code "A1" the key is
        // "sgx-A1".
        cursor.addRow(arrayOf<Any?>(playerCode, playerName, deviceKey, if (detailsJson.isNotBlank()) 1 else 0))
        return cursor
    }

    /** Read-only identity store; no writes over IPC. */
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?, ): Int = 0
    override fun getType(uri: Uri): String? =
        if (MATCHER.match(uri) == MATCH_PLAYER) "vnd.android.cursor.item/vnd.$AUTHORITY.player" else null

    /**
     * Returns empty for blank JSON, for JSON that parses to null, and for any parse failure, so
     * query never throws on bad stored details.
     */
    private fun playerName(detailsJson: String): String {
        if (detailsJson.isBlank()) return ""
        return try {
            Gson().fromJson(detailsJson, PlayerModel::class.java)?.player_name.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    companion object {
        private const val TAG = "PlayerIdentityProvider"

        const val AUTHORITY = "com.brivatix.ai.identity"

        /**
         * The contract callers read:
         *  - [COLUMN_PLAYER_CODE]  — this player's code
         *  - [COLUMN_PLAYER_NAME]  — this player's human-readable name
         *  - [COLUMN_DEVICE_KEY]   — `"sgx-"` + [COLUMN_PLAYER_CODE]
         *  - [COLUMN_PAIRED]       — `1` while device details are stored, `0` otherwise
         */
        const val COLUMN_PLAYER_CODE = "player_code"
        const val COLUMN_PLAYER_NAME = "player_name"
        const val COLUMN_DEVICE_KEY = "device_key"
        const val COLUMN_PAIRED = "paired"

        /** [COLUMN_DEVICE_KEY] format: prefix + [COLUMN_PLAYER_CODE]. */
        const val DEVICE_KEY_PREFIX = "sgx-"

        /** Only this package may read the identity provider. */
        private val ALLOWED_CALLERS = setOf("com.mpm.launcher")

        /**
         * This order fixes the column index of each value that query passes to addRow.
         */
        private val COLUMNS = arrayOf(COLUMN_PLAYER_CODE, COLUMN_PLAYER_NAME, COLUMN_DEVICE_KEY, COLUMN_PAIRED)

        private const val MATCH_PLAYER = 1
        /**
         * Only the "player" path under AUTHORITY matches; any other path yields NO_MATCH, so query
         * and getType both reject it.
         */
        private val MATCHER = UriMatcher(UriMatcher.NO_MATCH).apply {
            addURI(AUTHORITY, "player", MATCH_PLAYER)
        }
    }
}
