/*
 * Arms main-thread timers that call onActivate for items whose trigger is a local date-time or a
 * recurrence keyword, plus one idle timer that calls a callback supplied by the caller. reschedule
 * pulls both lists from InteractivityStore, removes every clock runnable armed before, and posts
 * them again, so it needs calling again whenever the stored items change. Every runnable goes
 * through one Handler on the main Looper and is recorded in scheduled, which is what lets
 * cancelScheduled and cancelAll remove them. The idle runnable is held apart in idleRunnable, so
 * it can be re-armed without touching the clock set.
 */
package com.brivatix.ai.data.interactivity

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.brivatix.ai.domain.model.interactivity.Interactivity
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Arms the *clock-driven* side of interactivity (`recurring` and `specific_time`) plus the idle timeout.
 *
 *   - `specific_time` (trigger_value = "YYYY-MM-DDTHH:MM:SS", local time): a one-shot that fires
 *     [onActivate] at that instant, once.
 *   - `recurring` (trigger_value = "every-minute" | "every-hour" | "every-day" | "every-week"): a
 *     repeating alarm on a fixed grid, aligned to the local wall clock.
 *
 * An unrecognised recurrence is logged and skipped. Everything is armed into one handler and
 * torn down together by [cancelAll]; [reschedule] cancels and re-arms the clock-driven set.
 */
class InteractivityScheduler(
    private val store: InteractivityStore,
    private val onActivate: (Interactivity, source: String) -> Unit,
) {
    /**
     * Bound to the main Looper, so onActivate and onExpired always run on the main thread, and
     * every removeCallbacks below must target this same handler.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds every clock-driven runnable that has been posted; a recurring tick stays listed for
     * its whole life because each repost reuses the same instance.
     */
    private val scheduled = mutableListOf<Runnable>()
    private var idleRunnable: Runnable? = null

    /** True if any clock-driven activation is currently armed. */
    val hasScheduled: Boolean
        get() = scheduled.isNotEmpty()

    /** Cancel and re-arm every `specific_time` and `recurring` from the current items. */
    fun reschedule() {
        // Cancelling first keeps a repeated reschedule from leaving two timers armed for the same
        // item.
        cancelScheduled()
        store.specificTimes().forEach { scheduleSpecificTime(it.first, it.second) }
        store.recurring().forEach { scheduleRecurrence(it.first, it.second) }
        Log.i(TAG, "scheduled ${scheduled.size} clock-driven activation(s)")
    }

    /** Cancel all clock-driven and idle timers. */
    fun cancelAll() {
        cancelScheduled()
        cancelIdleTimeout()
    }

    // ── Idle timeout ─────────────────────────────────────────────────────────────────────────────

    /** (Re)arm the idle timer if the items declare one. */
    fun armIdleTimeout(onExpired: () -> Unit) {
        cancelIdleTimeout()
        // With no declared timeout the timer stays disarmed, since any earlier one was already
        // cancelled above.
        val seconds = store.idleTimeoutSeconds() ?: return
        idleRunnable = Runnable {
            Log.i(TAG, "idle timeout (${seconds}s) expired")
            // Cleared before the callback runs, so onExpired may call armIdleTimeout again without
            // a stale reference being cancelled afterwards.
            idleRunnable = null
            onExpired()
        }.also { handler.postDelayed(it, seconds * 1000L) }
        Log.d(TAG, "idle timeout armed for ${seconds}s")
    }

    fun cancelIdleTimeout() {
        idleRunnable?.let { handler.removeCallbacks(it) }
        idleRunnable = null
    }

    // ── Implementation ───────────────────────────────────────────────────────────────────────────

    private fun cancelScheduled() {
        scheduled.forEach { handler.removeCallbacks(it) }
        scheduled.clear()
    }

    private fun scheduleSpecificTime(interactivity: Interactivity, spec: String) {
        val targetMillis = parseLocalDateTime(spec) ?: run {
            Log.e(TAG, "unparseable specific_time '$spec' on '${interactivity.name}'")
            return
        }
        val delay = targetMillis - System.currentTimeMillis()
        // A zero or negative delay means the moment is now or already past, and such items are
        // dropped rather than fired late.
        if (delay <= 0) {
            Log.i(TAG, "specific_time '$spec' on '${interactivity.name}' already passed — ignoring")
            return
        }
        post(delay) { onActivate(interactivity, "specific_time:$spec") }
        Log.i(TAG, "'${interactivity.name}' scheduled at $spec (in ${delay / 1000}s)")
    }

    private fun scheduleRecurrence(interactivity: Interactivity, spec: String) {
        val period = when (spec) {
            "every-minute" -> 60_000L
            "every-hour" -> 3_600_000L
            "every-day" -> 86_400_000L
            "every-week" -> 604_800_000L
            else -> {
                Log.e(TAG, "unknown recurrence '$spec' on '${interactivity.name}'")
                return
            }
        }
        // Align to the local wall clock: first tick at the next period boundary, then every period.
        val now = System.currentTimeMillis()
        // Adding the zone offset moves now onto local wall time before the modulo, so boundaries
        // fall on local minutes, hours and midnights. For example, with period 3_600_000 and local
        // time 1_200_000 ms past the hour, firstDelay is 2_400_000, which is forty minutes.
        // Exactly on a boundary the result is a full period, not zero.
        val offset = TimeZone.getDefault().getOffset(now)
        val firstDelay = period - (now + offset) % period
        // The runnable reposts itself by reference, so it is declared as a nullable var first;
        // each repost happens after onActivate returns, so later ticks count from when the
        // previous tick ran.
        var tick: Runnable? = null
        tick = Runnable {
            onActivate(interactivity, "recurring:$spec")
            handler.postDelayed(tick!!, period)
        }
        // Registered before posting, so cancelScheduled's removeCallbacks also removes any later
        // self-repost of this same instance.
        scheduled += tick!!
        handler.postDelayed(tick!!, firstDelay)
        Log.i(TAG, "'${interactivity.name}' recurs $spec, first in ${firstDelay / 1000}s")
    }

    private fun post(delayMs: Long, action: () -> Unit) {
        // Each call gets a fresh Runnable that is recorded for cancelScheduled; a one-shot stays
        // recorded after it fires, until the next cancel.
        val runnable = Runnable { action() }
        scheduled += runnable
        handler.postDelayed(runnable, delayMs)
    }

    // ── Parsing ──────────────────────────────────────────────────────────────────────────────────

    /** `"2026-09-09T13:15:36"` (timezone-less → device-local) → epoch millis, or null if unparseable. */
    private fun parseLocalDateTime(value: String): Long? = try {
        // Locale.US keeps digit parsing independent of the device locale, and the formatter uses
        // the default time zone, so the string is read as local time. A fresh formatter per call
        // avoids sharing a SimpleDateFormat, and any parse failure becomes null through the catch.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value.trim())?.let {
            Calendar.getInstance().apply { time = it }.timeInMillis
        }
    } catch (_: Exception) { null }

    companion object {
        private const val TAG = "InteractivityScheduler"
        const val SOURCE_SPECIFIC_TIME = "specific_time"
        const val SOURCE_RECURRING = "recurring"
    }
}
