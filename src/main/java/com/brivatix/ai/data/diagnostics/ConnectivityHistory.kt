/*
 * Keeps a journal of app start, boot and MQTT connection events, and delivers it to an MQTT topic.
 * Each public event method goes through record. record rate-limits on uptime, takes a snapshot of
 * the network and error fields on the calling thread, then hands persist to a single daemon worker
 * with a queue of 16. persist adds the boot id and the drop count, tracks an offline period in
 * shared preferences from a disconnect or failure until the next connect, and stores the report in
 * the journal. install must run first, because record and flush use the lateinit context and
 * journal.
 */
package com.brivatix.ai.data.diagnostics

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.SystemClock
import android.util.Log
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.utils.TimeFormats
import org.eclipse.paho.client.mqttv3.MqttException
import java.io.File
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/** Records connectivity events to a local journal and delivers them over MQTT. */
object ConnectivityHistory {
    /**
     * Made once per process and put on every report, so the events of one run can be grouped.
     */
    private val session = UUID.randomUUID().toString()
    /**
     * Counts events lost to the rate limiter or to a full worker queue; persist reports the count
     * and resets it on the next stored event.
     */
    private val dropped = AtomicLong()
    /**
     * Stops a second flush from being queued while one is pending or running.
     */
    private val flushQueued = AtomicBoolean()
    private val limiter = ConnectivityRateLimit()
    /**
     * One thread with a bounded queue keeps journal writes and flushes in call order. AbortPolicy
     * makes a full queue throw, and submit turns that into a drop. The idle thread may exit after
     * 30 seconds.
     */
    private val worker = ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
        ArrayBlockingQueue(16), { runnable -> Thread(runnable, "connection-history").apply { isDaemon = true } },
        ThreadPoolExecutor.AbortPolicy()).apply { allowCoreThreadTimeOut(true) }
    private lateinit var context: Context
    private lateinit var journal: ConnectivityJournal

    /**
     * Keeps the application context, so the singleton holds no activity; the start event is
     * recorded only after the journal exists.
     */
    fun install(ctx: Context) { context = ctx.applicationContext; journal = ConnectivityJournal(File(context.noBackupFilesDir, "connectivity")); record("app_start", "Player process started", "INFO") }

    /** The boot broadcast carries no reset reason, so the cause is recorded as unknown. */
    fun bootCompleted() = record("device_boot", "Android BOOT_COMPLETED received; reboot cause unknown", "INFO",
        details = mapOf("reboot_reason" to "unknown", "evidence" to "BOOT_COMPLETED broadcast"))

    fun connectFailed(error: Throwable?, attempt: Int) = record("mqtt_connect_failed", "MQTT connection attempt failed", "WARNING", error, mapOf("attempt" to attempt.toString()))
    fun connected(automatic: Boolean) = record("mqtt_connected", "MQTT connected", "INFO", details = mapOf("automatic_reconnect" to automatic.toString()))
    fun disconnected(error: Throwable?) = record("mqtt_disconnected", "MQTT disconnected", "WARNING", error)
    fun remoteSession(details: Map<String, String>) = record("remote_view_session", "Remote view session ended", "INFO", details = details)

    /**
     * Returns at once when MQTT is down or a flush is already queued. If the worker rejects the
     * task, the flag is cleared so that a later call can retry.
     */
    fun flush(topic: String, mqtt: MqttClientHelper) {
        if (!mqtt.isConnected || !flushQueued.compareAndSet(false, true)) return
        if (!submit { flushTask(topic, mqtt) }) flushQueued.set(false)
    }

    private fun flushTask(topic: String, mqtt: MqttClientHelper) {
        // The journal passes each payload, with its ack and failure callbacks, to mqtt.publish;
        // the finally clears the flag even when flushing throws.
        try { journal.flush(topic, SystemClock.elapsedRealtime()) { payload, ack, failed -> mqtt.publish(topic, payload, ack, failed, false) } }
        finally { flushQueued.set(false) }
    }

    private fun record(kind: String, message: String, severity: String, error: Throwable? = null, details: Map<String, String> = emptyMap()) {
        val uptime = SystemClock.elapsedRealtime()
        // Limiting on uptime means a wall clock change cannot reopen the window; a rejected event
        // only raises the drop counter.
        if (!limiter.accept(kind, uptime)) { dropped.incrementAndGet(); return }
        val wallAt = System.currentTimeMillis()
        val playerCode = SharedPrefsHelper(context).getString("device.details.code").orEmpty()
        val network = try { (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo } catch (e: Exception) { null }
        // Caller details come first, so a caller key that clashes with a fixed field is
        // overwritten. Estimated boot time is wall time minus uptime: 10:00:00 minus 3,600,000 ms
        // gives 09:00:00. Missing values become the string unknown.
        val fields = details + mapOf("uptime_ms" to uptime.toString(), "estimated_boot_at" to TimeFormats.iso(wallAt - uptime),
            "network_type" to (network?.typeName ?: "unknown"), "network_connected" to (network?.isConnected?.toString() ?: "unknown"),
            "exception_class" to (error?.javaClass?.name ?: "unknown"), "cause_class" to (error?.cause?.javaClass?.name ?: "unknown"),
            "mqtt_reason_code" to ((error as? MqttException)?.reasonCode?.toString() ?: "unknown"))
        // Fields are captured on the calling thread; file and preference work runs on the worker.
        submit { persist(fields, kind, wallAt, uptime, playerCode, severity, message, error) }
    }

    private fun persist(fields: Map<String, String>, kind: String, wallAt: Long, uptime: Long,
                        playerCode: String, severity: String, message: String, error: Throwable?) {
        val pref = context.getSharedPreferences("connectivity_history_state", Context.MODE_PRIVATE)
        val details = fields.toMutableMap()
        // The kernel boot id lets the next connect tell whether the device rebooted while it was
        // offline.
        val boot = try { File("/proc/sys/kernel/random/boot_id").readText().trim() } catch (e: Exception) { "unknown" }
        details["boot_id"] = boot
        details["dropped_or_suppressed_since_last_event"] = dropped.getAndSet(0).toString()
        // Only the first disconnect or failure of an outage is stored, so downtime counts from the
        // start of the outage.
        if ((kind == "mqtt_disconnected" || kind == "mqtt_connect_failed") && !pref.contains("offline_at"))
            pref.edit().putLong("offline_at", wallAt).putLong("offline_uptime", uptime).putString("offline_boot", boot).commit()
        if (kind == "mqtt_connected" && pref.contains("offline_at")) {
            details["disconnected_at"] = TimeFormats.iso(pref.getLong("offline_at", wallAt))
            val sameBoot = boot != "unknown" && boot == pref.getString("offline_boot", null)
            // On the same boot the uptime difference is used, which clock changes cannot affect:
            // offline at uptime 50,000 and reconnected at 110,000 gives 60,000 ms. After a reboot
            // uptime restarts, so the wall clock difference is used.
            val downtime = if (sameBoot) uptime - pref.getLong("offline_uptime", uptime) else wallAt - pref.getLong("offline_at", wallAt)
            details["downtime_ms"] = downtime.coerceAtLeast(0).toString()
            details["downtime_basis"] = if (sameBoot) "monotonic" else "wall_clock_estimate"
            // A negative raw downtime is reported as 0, with this flag set to true.
            details["clock_moved_backwards"] = (downtime < 0).toString()
        }
        // The summary adds the exception class only for MQTT events that carry an error, and adds
        // downtime only when it was computed.
        val report = IncidentReport(UUID.randomUUID().toString(), kind, TimeFormats.iso(wallAt), playerCode,
            "1.0.31", 31, Build.VERSION.RELEASE, Build.MODEL, android.os.Process.myPid(),
            session, "connection-history", IncidentReporter.campaignId, "",
            "$message; network=${details["network_type"]}" + (if (kind.startsWith("mqtt_") && error != null) "; error=${details["exception_class"]}" else "") +
            details["downtime_ms"]?.let { "; downtime_ms=$it" }.orEmpty(), type = severity, diagnostic_details = details)
        journal.record(report)
        // Offline state is cleared only after the report is stored, so if recording throws, the
        // outage start is kept for the next connect.
        if (kind == "mqtt_connected") pref.edit().remove("offline_at").remove("offline_uptime").remove("offline_boot").commit()
    }

    /**
     * Returns false when the queue is full. Exceptions inside the task are logged and not
     * rethrown, so the worker keeps running.
     */
    private fun submit(action: () -> Unit) = try {
        worker.execute {
            try { action() } catch (e: Exception) { Log.e("ConnectivityHistory", "Cannot persist/deliver connectivity history", e) }
        }
        true
    } catch (e: RejectedExecutionException) { dropped.incrementAndGet(); false }
}
