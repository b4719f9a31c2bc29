/*
 * Supplies the local time string, the time zone ID and a last-seen timestamp kept in private
 * shared preferences. updateLastSeen writes epoch milliseconds that getLastSeen later reads back
 * as a Date.
 */
package com.brivatix.ai.info

import android.content.Context

import androidx.core.content.edit

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class TimeInfoCollector(private val context: Context) {
    companion object {
        private const val PREF_NAME = "PlayerInfoPrefs"
        private const val KEY_LAST_SEEN = "last_seen"
    }

    fun getCurrentLocalTime(): String {
        // A new formatter on each call avoids sharing a SimpleDateFormat across threads; the
        // output uses the device's default zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        sdf.timeZone = TimeZone.getDefault()
        return sdf.format(Date())
    }

    fun getLastSeen(): Date? {
        return try {
            val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // -1 marks a value that was never written and maps to null.
            val timestamp = pref.getLong(KEY_LAST_SEEN, -1)
            if (timestamp != -1L) {
                Date(timestamp)
            } else {
                null
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    fun updateLastSeen() {
        try {
            val pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            // core-ktx edit applies asynchronously by default, but the in-memory value is updated
            // at once, so an immediate getLastSeen already sees it.
            pref.edit {
                putLong(KEY_LAST_SEEN, System.currentTimeMillis())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun getTimeZone(): String {
        return TimeZone.getDefault().id
    }
}
