/*
 * Keeps one proof-of-play signing key in private SharedPreferences, tagged with the player code it
 * was issued for. ensureKey returns the stored key when it matches. Otherwise, or after
 * onUnauthorized, it posts the player code through requestKey. requestKey either saves a valid key
 * or sets nextRequestAtMs to hold off the next attempt. All public methods lock the same instance,
 * so the gate, the recheck flag and the request never interleave between threads.
 */
package com.brivatix.ai.data.pop

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.brivatix.ai.data.repository.Repository
import dagger.hilt.android.qualifiers.ApplicationContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Owns the player's proof-of-play signing key: requests it from the server when missing and
 * stores it in SharedPreferences, bound to the player code it was minted for. Any failure leaves
 * it absent.
 *
 * Failure handling is bounded and quiet: a failed request is retried at most once per
 * [RETRY_FAILED_MS] (or [RETRY_NO_KEY_MS]) instead of on every [ensureKey] call.
 */
@Singleton
class PopKeyStore @Inject constructor(@ApplicationContext context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * Earliest time for the next request. It is held only in memory, so it starts at 0 in each new
     * process and the first ensureKey may request at once.
     */
    private var nextRequestAtMs = 0L

    /**
     * Set by [onUnauthorized]: [ensureKey] then requests the key again even when one is stored,
     * until a request succeeds or the server answers 409 (the retry throttle still applies).
     */
    private var recheckRequested = false

    /**
     * Returns the stored key, or requests one. Null when no valid key could be obtained.
     * Synchronized as a whole: the retry gate and the request are one critical section, so
     * concurrent callers can never both request before the gate sets.
     */
    @Synchronized
    fun ensureKey(playerCode: String): String? {
        val stored = storedKey(playerCode)
        if (stored != null && !recheckRequested) return stored
        val now = System.currentTimeMillis()
        // While throttled, this returns the stored key even when a recheck is pending, or null
        // when no key matches.
        if (now < nextRequestAtMs) return stored
        requestKey(playerCode, now)
        // Re-read from preferences: apply() updates the in-memory preferences at once, so a key
        // saved by requestKey is already visible here.
        return storedKey(playerCode)
    }

    /** Schedules a new key request on the next [ensureKey] call, even if a key is stored. */
    @Synchronized
    fun onUnauthorized() {
        recheckRequested = true
    }

    /** The key stored for this exact player code, or null (absent, or minted for another code). */
    @Synchronized
    fun storedKey(playerCode: String): String? {
        val key = prefs.getString(KEY_VALUE, null)
        val keyPlayer = prefs.getString(KEY_PLAYER_CODE, null)
        // A key saved for another player code is ignored rather than deleted, so a code change
        // makes ensureKey request a new key.
        return if (key != null && keyPlayer == playerCode && PopSigning.isValidKey(key)) key else null
    }

    private fun requestKey(playerCode: String, nowMs: Long) {
        try {
            val body = JsonObject().apply { addProperty("player_code", playerCode) }.toString()
            val response = Repository.apiService
                .requestPopKey(body.toRequestBody(JSON))
                .execute()

            when (response.code()) {
                200, 201 -> {
                    val raw = response.body()?.string()
                    val key = try {
                        Gson().fromJson(raw, JsonObject::class.java)?.get("key")?.asString
                    } catch (_: Exception) {
                        null
                    }
                    if (PopSigning.isValidKey(key)) {
                        // The key, lowercased, and its player code go into one edit so the pair
                        // always changes together.
                        prefs.edit()
                            .putString(KEY_VALUE, key!!.lowercase())
                            .putString(KEY_PLAYER_CODE, playerCode)
                            .apply()
                        // A successful save leaves nextRequestAtMs alone; later calls return the
                        // stored key before they reach the gate.
                        recheckRequested = false
                        Log.i(TAG, "Proof-of-play signing key obtained")
                    } else {
                        Log.e(TAG, "pop-key answered ${response.code()} without a valid key")
                        nextRequestAtMs = nowMs + RETRY_FAILED_MS
                    }
                }

                409 -> {
                    // key_exists: fine if we already hold that player's key.
                    recheckRequested = false
                    // Both branches start a wait. It is 60 min when the server already holds a key
                    // this device lacks, and 15 min when the stored key is kept.
                    if (storedKey(playerCode) == null) {
                        Log.e(TAG, "pop-key 409 key_exists but no key stored — needs a reset in the CMS")
                        nextRequestAtMs = nowMs + RETRY_NO_KEY_MS
                    } else {
                        nextRequestAtMs = nowMs + RETRY_FAILED_MS
                    }
                }

                else -> {
                    Log.w(TAG, "pop-key failed: HTTP ${response.code()}")
                    nextRequestAtMs = nowMs + RETRY_FAILED_MS
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "pop-key request error: ${e.message}")
            // Exceptions from the call, such as network failures, end here and never reach the
            // caller; their only effect is the 15-min throttle.
            nextRequestAtMs = nowMs + RETRY_FAILED_MS
        }
    }

    companion object {
        private const val PREFS_NAME = "brivatix.pop.signing"
        private const val KEY_VALUE = "pop.key"
        private const val KEY_PLAYER_CODE = "pop.key.player_code"
        private const val RETRY_FAILED_MS = 15 * 60 * 1000L // quiet failures: retry every 15 min
        private const val RETRY_NO_KEY_MS = 60 * 60 * 1000L // unresolvable state: hourly
        private const val TAG = "ContentPoP"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
