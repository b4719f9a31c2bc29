/*
 * Wraps one private SharedPreferences file that holds device details such as playlist, code and
 * interactivity, with string and boolean getters and setters keyed by the constants below.
 */
package com.brivatix.ai.data.repository

import android.content.Context
import android.content.SharedPreferences
import javax.inject.Inject

class SharedPrefsHelper @Inject constructor(private val context: Context) {

    companion object {
        private const val PREF_NAME = "player.store.local.memory"

        const val PREF_DEVICE_DETAILS = "device.details"

        const val PREF_HIDE_CONTENT = "device.details.settings.hide_no_campaign_message"
        const val PREF_DEVICE_PLAYLIST = "device.details.playlist"
        const val PREF_DEVICE_CODE = "device.details.code"

        const val PREF_DEVICE_INTERACTIVITY = "device.details.interactivity"
    }

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key returns the supplied empty default rather than null.
     */
    fun getString(key: String): String? = sharedPrefs.getString(key, "")

    fun putString(key: String, value: String) {
        // apply writes to disk asynchronously, so the new value is visible in memory at once but
        // may not be persisted yet.
        sharedPrefs.edit().putString(key, value).apply()
    }

    fun getBoolean(key: String, default: Boolean = false): Boolean = sharedPrefs.getBoolean(key, default)

    fun putBoolean(key: String, value: Boolean) = sharedPrefs.edit().putBoolean(key, value).apply()

    /**
     * Removes every key in this preferences file, not only the device detail keys.
     */
    fun clear() = sharedPrefs.edit().clear().apply()
}
