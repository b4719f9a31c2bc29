/*
 * Detects low available memory from /proc/meminfo and, in a separate blocking step, kills the
 * media codec service processes through a root shell. check only raises restartPending, and
 * restartIfPending consumes it, records timings and measures memory before and after. A failed
 * root command latches restartUnavailable so check stops scheduling. A success arms a one-shot
 * interruption report and the timestamp that restartedWithin tests, with all state held in
 * volatile fields that reset returns to the start.
 */
package com.brivatix.ai.data.diagnostics

import android.util.Log

import com.brivatix.ai.data.ShellExecutor

import java.io.File

/**
 * Watches available memory and, when it runs low, schedules a restart of the
 * media codec services, which is then carried out through a root shell.
 *
 * Without root, [restartUnavailable] latches and no further restarts are
 * scheduled.
 */
object CodecMemoryGuard {
    private const val TAG = "CodecMemoryGuard"

    /** MemAvailable (KB) below which a decoder service restart is scheduled. */
    const val LOW_MEMORY_KB = 600_000L

    /** Critical MemAvailable threshold in KB. */
    const val CRITICAL_MEMORY_KB = 400_000L

    /** Minimum spacing between scheduled restarts. */
    const val MIN_RESTART_INTERVAL_MS = 5 * 60_000L

    /**
     * Set by check and cleared by restartIfPending before the command runs, so a second caller
     * finds nothing pending.
     */
    @Volatile var restartPending = false
        private set

    /** Latched once the restart could not be run (no root). */
    @Volatile var restartUnavailable = false
        private set

    /**
     * Stamped on every attempt, whether it succeeds or not, and compared in check against
     * MIN_RESTART_INTERVAL_MS; 0 means no attempt yet.
     */
    @Volatile private var lastRestartAtMs = 0L

    /** Epoch ms of the last successful restart. */
    @Volatile private var restartedAtMs = 0L

    /** Whether the last restart's interruption has already been claimed.
     * Starts true; a successful restart sets it false and
     * [claimInterruptionReport] sets it back. */
    @Volatile private var interruptionReported = true

    /** MemAvailable as of now, or null when /proc/meminfo is unreadable. */
    fun memAvailableKb(): Long? = try {
        // Takes the second whitespace-separated field, e.g. "MemAvailable:   812344 kB" gives
        // 812344, while a missing line or non-number gives null.
        File("/proc/meminfo").useLines { lines ->
            lines.firstOrNull { it.startsWith("MemAvailable:") }
                ?.split(Regex("\\s+"))?.getOrNull(1)?.toLongOrNull()
        }
    } catch (_: Exception) { null }

    /** Schedules a restart when memory is low and none is pending, unavailable
     * or too recent; returns whether a restart is pending. */
    fun check(
        availableKb: Long? = memAvailableKb(),
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        // A null reading never schedules anything; with 550000 KB available and the last attempt
        // six minutes back, a restart becomes pending.
        if (
            availableKb != null && availableKb < LOW_MEMORY_KB &&
            !restartPending && !restartUnavailable &&
            nowMs - lastRestartAtMs >= MIN_RESTART_INTERVAL_MS
        ) {
            Log.w(TAG, "low memory (${availableKb / 1024} MB available) — " +
                "decoder service restart pending")
            restartPending = true
        }
        return restartPending
    }

    /** Returns true exactly once after each successful restart. */
    @Synchronized
    fun claimInterruptionReport(): Boolean {
        // @Synchronized makes this read and set atomic, so concurrent claimers get at most one
        // true.
        if (interruptionReported) return false
        interruptionReported = true
        return true
    }

    /** Whether a successful restart happened within [windowMs] before [nowMs]. */
    fun restartedWithin(windowMs: Long, nowMs: Long = System.currentTimeMillis()): Boolean {
        val at = restartedAtMs
        // at > 0 excludes the case where no restart has happened, and the range rejects a nowMs
        // earlier than the restart: restarted at 10000 with window 5000, now 14000 gives true and
        // 16000 gives false.
        return at > 0L && nowMs - at in 0..windowMs
    }

    /** Runs a pending restart. Returns the approximate MB freed, or null when
     * nothing was pending or the restart could not run. Blocking (root shell
     * + sleep): call off the main thread. */
    fun restartIfPending(): Long? {
        if (!restartPending) return null
        // Cleared before the command runs, so even a failed attempt consumes it, and check can
        // re-arm only after MIN_RESTART_INTERVAL_MS.
        restartPending = false
        lastRestartAtMs = System.currentTimeMillis()
        // Falls back to 0 when meminfo is unreadable.
        val before = memAvailableKb() ?: 0L
        val killed = runAsRoot(RESTART_COMMAND)
        // A false result is treated as no root and latches restartUnavailable, which check honours
        // until reset.
        if (!killed) {
            Log.w(TAG, "decoder service restart unavailable (no root)")
            restartUnavailable = true
            return null
        }
        restartedAtMs = System.currentTimeMillis()
        // Arms claimInterruptionReport to return true once.
        interruptionReported = false
        // Gives the killed services time to exit before memory is read again.
        Thread.sleep(1_000)
        // An unreadable reading falls back to before and gives 0; 500000 KB before and 820000
        // after gives 312 MB by integer division.
        val freedMb = ((memAvailableKb() ?: before) - before) / 1024
        Log.i(TAG, "restarted the video decoder service, freed ~$freedMb MB")
        return freedMb
    }

    // Kills the media codec services by exact process name.
    private const val RESTART_COMMAND =
        "for p in \$(pidof android.hardware.media.c2@1.0-service " +
            "android.hardware.media.c2@1.1-service android.hardware.media.c2@1.2-service " +
            "vendor.media.c2@1.0-service 2>/dev/null); do kill \$p; done"

    /** Restores the initial state, including the default [runAsRoot]. */
    @Suppress("unused")
    internal fun reset() {
        // Returns every flag and timestamp to its startup value, including interruptionReported
        // back to true, so no report can be claimed.
        restartPending = false
        restartUnavailable = false
        lastRestartAtMs = 0L
        restartedAtMs = 0L
        interruptionReported = true
        runAsRoot = { ShellExecutor.run(it) }
    }

    /** Runs a shell command as root; replaceable for tests. */
    internal var runAsRoot: (String) -> Boolean = { ShellExecutor.run(it) }
}
