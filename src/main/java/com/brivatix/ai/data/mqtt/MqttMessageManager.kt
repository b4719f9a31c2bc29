/*
 * Applies the playlist pushes that arrive over MQTT to the stored player state. A push is stored
 * as the playlist the player reads (device.details.playlist) and announced with the
 * mqtt.message.received local broadcast, unless downloads are not allowed now and its media are
 * still missing: then it is held under PREF_HELD_PLAYLIST (the current content keeps playing) until
 * releaseHeldPlaylist moves it in once downloads are allowed again.
 */
package com.brivatix.ai.data.mqtt

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.data.state.ContentSyncAck
import com.brivatix.ai.data.state.HeldPlaylist
import com.brivatix.ai.playlist.CampaignCycler
import com.brivatix.ai.ui.fragments.download.DownloadHelper
import com.brivatix.ai.ui.player.PlayerViewModel

import org.json.JSONObject

class MqttMessageManager(private val context: Context) {
    private val prefs = SharedPrefsHelper(context)

    private fun heldPlaylist(): String = prefs.getString(HeldPlaylist.PREF_HELD_PLAYLIST).orEmpty()

    /**
     * Stores a `publish_campaign` push, or holds it (see the file comment). Returns the acks to
     * send for a held push (status held); empty when it was applied.
     */
    fun applyPlaylist(raw: String): List<JSONObject> {
        val alreadyHeld = heldPlaylist().isNotEmpty()
        if (!PlayerConfig.downloadsAllowed(context) && HeldPlaylist.shouldHold(alreadyHeld, pendingMedia(raw))) {
            Log.i(TAG, "downloads not allowed now — playlist held until they are")
            prefs.putString(HeldPlaylist.PREF_HELD_PLAYLIST, raw)
            return ContentSyncAck.holdPending()
        }
        // A newer playlist replaces one still held.
        if (alreadyHeld) prefs.putString(HeldPlaylist.PREF_HELD_PLAYLIST, "")
        prefs.putString(SharedPrefsHelper.PREF_DEVICE_PLAYLIST, raw)
        broadcast(PlayerViewModel.MQTT_MESSAGE_RECEIVED)
        return emptyList()
    }

    /**
     * Moves a held playlist into place and announces it. Returns whether one was held.
     */
    fun releaseHeldPlaylist(): Boolean {
        val held = heldPlaylist()
        if (held.isEmpty()) return false
        Log.i(TAG, "downloads allowed — applying the held playlist")
        prefs.putString(SharedPrefsHelper.PREF_DEVICE_PLAYLIST, held)
        prefs.putString(HeldPlaylist.PREF_HELD_PLAYLIST, "")
        ContentSyncAck.releaseHeld()
        broadcast(PlayerViewModel.MQTT_MESSAGE_RECEIVED)
        return true
    }

    /** Clears the stored and held playlists after the CMS deleted the player's content. */
    fun deletePlaylist() {
        prefs.putString(SharedPrefsHelper.PREF_DEVICE_PLAYLIST, "")
        prefs.putString(HeldPlaylist.PREF_HELD_PLAYLIST, "")
        broadcast(PlayerViewModel.MQTT_MESSAGE_RECEIVED_DELETE_PLAYER)
    }

    fun broadcast(action: String) = sendLocal(Intent(action))

    /** Sends [intent] to the player screen (PlayerViewModel registers with LocalBroadcastManager). */
    fun sendLocal(intent: Intent) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /** Number of media files of the playlist [raw] not on disk yet. */
    fun pendingMedia(raw: String): Int {
        val cycler = CampaignCycler()
        if (!cycler.parse(raw)) return 0
        return runCatching { DownloadHelper.getDownloadableMedia(cycler.campaignList, context).size }.getOrDefault(0)
    }

    companion object {
        private const val TAG = "MqttMessageManager"
    }
}
