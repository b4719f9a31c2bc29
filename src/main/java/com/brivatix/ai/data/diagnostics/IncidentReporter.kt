/*
 * Captures crashes and suspected main-thread hangs as incident reports, saves them to an on-disk
 * store, and later publishes the stored reports over MQTT. install must run first: it creates the
 * store and prefs, places its handler in front of any earlier uncaught-exception handler, and
 * starts a watchdog thread. Both paths end in record, which builds a sanitized, size-capped
 * report. Once the first crash sets crashing, the watchdog loop ends and flush publishes nothing.
 */
package com.brivatix.ai.data.diagnostics

import android.content.Context
import android.os.Build
import android.os.Debug
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.util.Log

import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.utils.TimeFormats

import java.io.File
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.system.exitProcess

object IncidentReporter {
    private const val TAG = "IncidentReporter"
    private const val ANR_THRESHOLD_MS = 10_000L
    private val installed = AtomicBoolean(false)
    private val crashing = AtomicBoolean(false)
    /**
     * Created once per process, so every incident from one run shares this session_id.
     */
    private val sessionId = UUID.randomUUID().toString()
    private lateinit var store: IncidentStore
    private lateinit var prefs: SharedPrefsHelper

    /**
     * Volatile so that a value set on any thread is seen by record on the crashing or watchdog
     * thread.
     */
    @Volatile
    var campaignId: String? = null

    fun install(context: Context) {
        // Only the first call installs, so the lateinit fields are assigned exactly once.
        if (!installed.compareAndSet(false, true)) return
        store = IncidentStore(File(context.noBackupFilesDir, "incidents"))
        prefs = SharedPrefsHelper(context.applicationContext)
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // Only the first uncaught exception is recorded; a later one skips straight to
                // delegation or process exit.
                if (crashing.compareAndSet(false, true)) {
                    record("crash", thread, throwable.stackTraceToString(), throwable.javaClass.name + ": " +
                        throwable.message, 0)
                }
            } catch (error: Throwable) {
                if (previous != null) {
                    previous.uncaughtException(thread, throwable)
                    throw error
                }
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            // With no earlier handler, the process is killed with exit status 10; otherwise the
            // earlier handler runs after the report is saved.
            if (previous == null) {
                Process.killProcess(Process.myPid())
                exitProcess(10)
            }
            previous.uncaughtException(thread, throwable)
        }
        startWatchdog()
    }

    fun flush(topic: String, mqtt: MqttClientHelper) {
        // Returns before install, while MQTT is disconnected, or during a crash; the store gets
        // elapsedRealtime as the current time and a callback that publishes each payload.
        if (!installed.get() || !mqtt.isConnected || crashing.get()) return
        try {
            store.flush(topic, SystemClock.elapsedRealtime()) { payload, ack, failed ->
                mqtt.publish(topic, payload, ack, failed, false)
            }
        } catch (error: Exception) {
            Log.w(TAG, "Incident delivery deferred", error)
        }
    }

    // Pings the main thread every second and reports once per ping if it stays unanswered past the threshold.
    private fun startWatchdog() {
        val handler = Handler(Looper.getMainLooper())
        Thread {
            while (!crashing.get()) {
                val acknowledged = AtomicBoolean(false)
                val started = SystemClock.uptimeMillis()
                var reported = false
                handler.post { acknowledged.set(true) }
                while (!acknowledged.get() && !crashing.get()) {
                    try {
                        Thread.sleep(1_000)
                    } catch (_: InterruptedException) {
                        return@Thread
                    }
                    val blocked = SystemClock.uptimeMillis() - started
                    // Example: a ping posted at uptime 5000 and still unanswered after ten
                    // one-second sleeps gives blocked ≈ 10000 and is reported. No report is made
                    // while a debugger is attached, because breakpoints pause the main thread.
                    if (blocked >= ANR_THRESHOLD_MS && !reported && !Debug.isDebuggerConnected()) {
                        val main = Looper.getMainLooper().thread
                        record("suspected_anr", main, main.stackTrace.joinToString("\n") { "at $it" },
                            "Main thread unresponsive for at least ${blocked}ms", blocked)
                        reported = true
                    }
                }
                try {
                    Thread.sleep(1_000)
                } catch (_: InterruptedException) {
                    return@Thread
                }
            }
        }.apply {
            name = "BrivaTix-ANR-watchdog"
            // As a daemon thread, the watchdog never keeps the process alive by itself.
            isDaemon = true
            start()
        }
    }

    private fun record(
        type: String,
        thread: Thread,
        stack: String,
        message: String,
        blockedMs: Long
    ) {
        // Failures are logged and swallowed, so record never throws into the crash handler or the
        // watchdog.
        try {
            // Text is sanitized before truncation, and the caps limit each report to 120
            // characters of thread name, 24,000 of stack and 1,000 of message.
            val report = IncidentReport(
                event_id = UUID.randomUUID().toString(),
                incident_type = type,
                date_time = TimeFormats.nowIso(),
                player_code = prefs.getString("device.details.code").orEmpty(),
                app_version = "1.0.31",
                version_code = 31,
                android_version = Build.VERSION.RELEASE,
                device_model = "${Build.MANUFACTURER} ${Build.MODEL}",
                process_id = Process.myPid(),
                session_id = sessionId,
                thread_name = thread.name.take(120),
                campaign_id = campaignId,
                stack_trace = sanitize(stack).take(24_000),
                log = sanitize(message).take(1_000),
                blocked_duration_ms = blockedMs
            )
            store.save(report)
            Log.i(TAG, "Saved $type incident ${report.event_id}")
        } catch (_: Throwable) {
            Log.e(TAG, "Unable to persist incident")
        }
    }

    /**
     * Masks URLs and any value after "bearer". For password, token, secret or authorization
     * followed by = or :, it masks the value and keeps the key and separator.
     */
    private fun sanitize(value: String): String =
        value.replace(Regex("https?://[^\\s]+"), "[URL redacted]")
            .replace(Regex("(?i)(bearer\\s+)[^\\s]+"), "$1[redacted]")
            .replace(Regex("(?i)(password|token|secret|authorization)([=:]\\s*)[^\\s,;]+"), "$1$2[redacted]")
}
