/*
 * Sends playback lines to the device's MQTT topic as player_logs messages. playing asks
 * PlaybackLine whether the line changed and sends only new ones, while reannounce resends the
 * remembered line. nothingPlaying clears it, so the next playing call sends even an unchanged
 * line. send reads the device code, stamps the local time and publishes on an IO coroutine,
 * logging any failure.
 */
package com.brivatix.ai.data.nowplaying

import android.util.Log
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Writes the "Playing campaign:" line to the device's player_logs
 * topic. Only a change in what is playing writes a line.
 */
@Singleton
class PlaybackAnnouncer @Inject constructor(
    private val mqtt: MqttClientHelper,
    private val prefs: SharedPrefsHelper,
) {
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private val state = PlaybackLine()

    /** Something (or another of something) began playing **/
    fun playing(campaignName: String?, layout: String?) {
        state.announce(campaignName, layout)?.let { send(it) }
    }

    /** Playback stopped; the last line is forgotten **/
    fun nothingPlaying() = state.forget()

    /** Write the current line again, if there is one **/
    fun reannounce() {
        state.reannounce()?.let { send(it) }
    }

    private fun send(line: String) {
        val code = prefs.getString("device.details.code")
        // With no device code the line is dropped, but PlaybackLine has already recorded it, so a
        // repeated playing call will not send it.
        if (code.isNullOrEmpty()) return
        scope.launch {
            try {
                // A new formatter is made on each send; the timestamp follows the device's default
                // locale and time zone.
                val now = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    .format(Date())
                mqtt.publish(code, PlaybackLine.message(line, now).toString(), publishRetained = false)
                Log.i(TAG, line)
            } catch (e: Exception) {
                Log.w(TAG, "playback line not sent: ${e.message}")
            }
        }
    }

    companion object {
        private const val TAG = "PlaybackAnnouncer"
    }
}
