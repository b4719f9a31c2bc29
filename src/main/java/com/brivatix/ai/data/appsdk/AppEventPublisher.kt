/*
 * Accepts rate-limited app events, stores them in one JSON array in shared preferences, and drains
 * that array to MQTT from a background coroutine. Flushes run every 30 seconds and right after
 * each enqueue. Each flush marks entries in flight and publishes a copy tagged with action and
 * sender. On success the publish callback removes the entry from storage; on failure it only
 * clears the in-flight mark, so a later flush retries it.
 */
package com.brivatix.ai.data.appsdk

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper

import java.util.UUID

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/*
  Persists app events in shared preferences and publishes them as `app_event` messages while the
  MQTT client is connected. Every queued event that is not already in flight is attempted on each
  flush and removed from the queue once the publish succeeds. Queue read-modify-writes and the
  in-flight map are guarded by the same lock.
*/
@Singleton
class AppEventPublisher @Inject constructor(
    context: Context,
    private val mqttClientHelper: MqttClientHelper,
    private val sharedPrefsHelper: SharedPrefsHelper
) {

    /**
     * The whole queue is one JSON string under KEY_QUEUE, so every change reads, edits and
     * rewrites the full array.
     */
    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * SupervisorJob keeps one failed child coroutine from cancelling the scope and with it the
     * periodic flush loop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val lock = Any()
    /**
     * Consulted under the lock before anything is persisted, so events over the hourly cap never
     * reach storage.
     */
    private val limiter = SlidingWindowLimiter(AppSdkRules.MAX_EVENTS_PER_HOUR, HOUR_MS)

    // Queue id -> time its publish was started; entries older than IN_FLIGHT_TIMEOUT_MS expire so
    // they are retried. Guarded by [lock], the same lock that serializes queue read-modify-writes.
    private val inFlight = HashMap<String, Long>()

    /**
     * Runs for the life of the singleton; the first periodic flush comes only after the first
     * 30-second delay.
     */
    init {
        scope.launch {
            while (true) {
                delay(FLUSH_INTERVAL_MS)
                flushSafely()
            }
        }
    }

    /*
      Queues [event] for publishing and triggers a flush so it goes out promptly rather than
      waiting for the next tick. The event is persisted on the caller's thread; publishing happens
      in the background.
    */
    fun enqueue(event: JSONObject) {
        synchronized(lock) {
            if (!limiter.tryAcquire()) {
                Log.w(TAG, "dropping app_event '${event.optString("code")}': over ${AppSdkRules.MAX_EVENTS_PER_HOUR} per hour")
                return
            }
            val queue = readQueue()
            // The random id is the only key that flush, the in-flight map and remove use to match
            // an entry.
            queue.put(JSONObject().put("id", UUID.randomUUID().toString()).put("event", event))

            // Bound the backlog; the oldest events are discarded first.
            while (queue.length() > MAX_QUEUED) queue.remove(0)

            writeQueue(queue)
        }
        // Launched outside the lock so the caller never waits on MQTT.
        scope.launch { flushSafely() }
    }

    private fun flushSafely() {
        try {
            flush()
        } catch (throwable: Exception) {
            Log.e(TAG, "app_event flush failed; retrying on the next tick", throwable)
        }
    }

    /*
      Publishes every queued event that is not already in flight, adding it to the in-flight map and
      removing it from storage only once the publish succeeds. The expiry below lets events that
      never complete be retried rather than left in flight forever.
    */
    private fun flush() {
        val deviceCode = sharedPrefsHelper.getString("device.details.code")
        // The events stay stored and are tried again on a later flush once a device code exists
        // and the client is connected.
        if (deviceCode.isNullOrBlank() || !mqttClientHelper.isConnected) return

        val now = System.currentTimeMillis()
        val readyToSend = synchronized(lock) {
            // Example: an entry marked at t=0 is cleared once now passes 60,000 ms, say at 60,001,
            // and this same flush sends it again.
            inFlight.values.removeAll { now - it > IN_FLIGHT_TIMEOUT_MS }

            val queue = readQueue()
            // Entries that are not JSON objects are skipped here but are still kept in storage.
            val entries = (0 until queue.length()).mapNotNull { queue.optJSONObject(it) }
            // The check and the in-flight mark happen under the same lock, so two concurrent
            // flushes never pick the same id.
            entries.filter { entry ->
                val id = entry.optString("id")
                if (id in inFlight) {
                    false
                } else {
                    inFlight[id] = now
                    true
                }
            }
        }

        // Publishing outside the lock keeps enqueue and remove from blocking on MQTT calls.
        for (entry in readyToSend) {
            val id = entry.optString("id")
            // Copy the event so the queued entry itself is not modified.
            val payload = JSONObject(entry.getJSONObject("event").toString())
                .put("action", "app_event")
                // "android" like every other message the player sends, so its self-echo filter
                // drops the copy the broker delivers back on the player's own topic.
                .put("sender", "android")
            // The success lambda deletes the stored entry. The failure lambda only clears the
            // in-flight mark, so the event stays queued.
            mqttClientHelper.publish(
                deviceCode,
                payload.toString(),
                { remove(id) },
                { synchronized(lock) { inFlight.remove(id) } },
                false
            )
        }
    }

    /**
     * Rebuilds the array without the matching id. If trimming already dropped that entry, only the
     * in-flight mark is cleared.
     */
    private fun remove(id: String) {
        synchronized(lock) {
            inFlight.remove(id)
            val queue = readQueue()
            val kept = JSONArray()
            for (i in 0 until queue.length()) {
                val entry = queue.optJSONObject(i) ?: continue
                if (entry.optString("id") != id) kept.put(entry)
            }
            writeQueue(kept)
        }
    }

    private fun readQueue(): JSONArray {
        return try {
            // A missing key counts as an empty queue.
            JSONArray(prefs.getString(KEY_QUEUE, null) ?: "[]")
        } catch (throwable: Exception) {
            // Unparseable contents are replaced by the next write, so the entries they held are
            // lost.
            Log.e(TAG, "app_event queue unreadable — starting empty", throwable)
            JSONArray()
        }
    }

    private fun writeQueue(queue: JSONArray) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the next readQueue sees this array.
        prefs.edit().putString(KEY_QUEUE, queue.toString()).apply()
    }

    companion object {
        private const val TAG = "AppEventPublisher"
        private const val PREFS_NAME = "brivatix.app.events"
        private const val KEY_QUEUE = "queue"
        private const val MAX_QUEUED = 200
        private const val FLUSH_INTERVAL_MS = 30_000L

        // Window over which the per-hour event cap applies; events past the cap are dropped.
        private const val HOUR_MS = 60 * 60 * 1000L
        /**
         * At twice the flush interval, a publish that never reports back is retried on the second
         * or third tick after it started.
         */
        private const val IN_FLIGHT_TIMEOUT_MS = 60_000L
    }
}
