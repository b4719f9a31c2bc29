/*
 * Turns playback callbacks into now-playing publishes on the device's MQTT topic. layoutShown,
 * screenShown and itemShown each build a NowPlaying.State, store it in current and pass it to
 * send. send applies the throttle unless forced, reads the device code and publishes on a
 * background coroutine. The three entry points are synchronized and share layout, current and
 * pendingLayoutJob. itemShown does nothing until layoutShown has set layout, and screenShown
 * clears it again.
 */
package com.brivatix.ai.data.nowplaying

import android.util.Log
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.common.MediaItem
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Builds and publishes now-playing notices by treating every player
 * as a chain of *layouts*, each playing *children*. Child updates go
 * through a throttle, and [republish] pushes the last-known state
 * again regardless of it.
 */
@Singleton
class NowPlayingReporter @Inject constructor(
    internal val mqtt: MqttClientHelper,
    private val prefs: SharedPrefsHelper,
) {
    /**
     * Holds the active layout's identity and settings so itemShown can stamp each child state with
     * them; layoutShown sets it and screenShown clears it.
     */
    private data class Layout(
        val key: String,
        val name: String?,
        val reason: String,
        val durationS: Int?,
        val zoneCount: Int,
    )

    /**
     * Last state built, resent by republish and compared by identity in the delayed fallback;
     * volatile because republish reads it outside the lock.
     */
    @Volatile private var current: NowPlaying.State? = null
    @Volatile private var layout: Layout? = null
    /**
     * Only touched inside synchronized methods; every later entry point cancels it so an older
     * layout state is not published after a newer one.
     */
    private var pendingLayoutJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Shared by all non-forced sends and keyed by state key and child index.
     */
    private val throttle = NowPlaying.Throttle()

    fun republish() { current?.let { send(it, force = true) } }

    /** A layout just started. With [publishFallback] its state is
     *  published after [LAYOUT_FALLBACK_MS] unless a newer state has
     *  replaced it by then; otherwise it is published at once. */
    @Synchronized
    fun layoutShown(campaign: Campaign, reason: String, publishFallback: Boolean) {
        val newLayout = Layout(
            key = NowPlaying.keyFor(campaign.campaign_id, campaign.playback_type),
            name = campaign.campaign_name,
            reason = reason,
            durationS = campaign.campaign_settings?.duration?.toIntOrNull()?.takeIf { it > 0 },
            zoneCount = campaign.zones.size,
        )
        layout = newLayout
        // Only the first media item of the first zone describes the layout until a child callback
        // arrives; with no zones or items the media fields stay null.
        val first = campaign.zones.firstOrNull()?.mediaItems?.firstOrNull()
        val state = NowPlaying.State(
            key = newLayout.key, name = newLayout.name, reason = reason,
            mediaUrl = first?.let { urlOrNull(it) },
            mediaType = first?.let { typeOrNull(it) },
            startedAt = System.currentTimeMillis(),
            durationS = newLayout.durationS, zoneCount = newLayout.zoneCount,
        )
        current = state
        pendingLayoutJob?.cancel()
        if (!publishFallback) {
            send(state)
            return
        }
        pendingLayoutJob = scope.launch {
            delay(LAYOUT_FALLBACK_MS)
            // Identity check so the publish happens only if no later call replaced current within
            // the 1,500 ms, even when cancellation came after the delay had finished.
            synchronized(this@NowPlayingReporter) {
                if (current === state) send(state)
            }
        }
    }

    /** A screen rather than a campaign layout is shown; it is
     *  published at once. */
    @Synchronized
    fun screenShown(key: String, reason: String) {
        pendingLayoutJob?.cancel()
        layout = null
        val state = NowPlaying.State(
            key = key, name = null, reason = reason,
            startedAt = System.currentTimeMillis(),
        )
        current = state
        send(state)
    }

    /** A child of the current layout is shown. Callbacks naming another
     *  layout are ignored; [duration], when given, replaces the
     *  layout's duration. */
    @Synchronized
    fun itemShown(key: String?, childIndex: Int, item: MediaItem, duration: Int?) {
        val activeLayout = layout ?: return
        // A null or empty key is accepted; otherwise it must equal the layout key or its
        // "interactivity_" form, e.g. key "42" matches layout key "interactivity_42".
        if (!key.isNullOrEmpty()
            && activeLayout.key != key && activeLayout.key != "interactivity_$key"
        ) return  // stale callback for a layout we already left
        // A child update supersedes the pending fallback publish of its layout.
        pendingLayoutJob?.cancel()
        val state = NowPlaying.State(
            key = activeLayout.key, name = activeLayout.name, reason = activeLayout.reason,
            childIndex = childIndex, childId = item.item_id ?: item.id,
            mediaUrl = urlOrNull(item), mediaType = typeOrNull(item),
            startedAt = System.currentTimeMillis(),
            durationS = duration ?: activeLayout.durationS, zoneCount = activeLayout.zoneCount,
        )
        current = state
        send(state)
    }

    private fun send(state: NowPlaying.State, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // force lets republish resend the same key and child that the throttle would otherwise
        // hold back.
        if (!force && !throttle.shouldSend(state.key, state.childIndex, now)) return
        val code = prefs.getString("device.details.code")
        // Without a device code there is no topic, so the state is dropped here; current still
        // holds it for a later republish.
        if (code.isNullOrEmpty()) return
        // Payload is built and published off the caller's thread; failures are only logged, so
        // callers never see them.
        scope.launch(Dispatchers.IO) {
            try {
                val payload = NowPlaying.build(state, System.currentTimeMillis()).toString()
                mqtt.publish(code, payload, publishRetained = false)
                Log.i(TAG, "now_playing: ${state.key} child=${state.childIndex}")
            } catch (e: Exception) {
                Log.w(TAG, "now_playing publish failed: ${e.message}")
            }
        }
    }

    /**
     * Normalizes e.g. " Video " to "video"; a null or blank type becomes null.
     */
    private fun typeOrNull(item: MediaItem): String? =
        item.mediaType?.trim()?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }

    private fun urlOrNull(item: MediaItem): String? =
        item.mediaUrl?.takeIf { it.isNotBlank() }

    companion object {
        private const val TAG = "NowPlayingReporter"
        /** Delay before the fallback publish of a freshly shown layout. */
        private const val LAYOUT_FALLBACK_MS: Long = 1_500
    }
}
