/*
 * Holds the timing rules for recovery. A connect attempt counts as stuck after 3 minutes. A device
 * restart needs the setting enabled, at least 5 minutes of uptime, and at least 30 minutes since
 * the last restart.
 */
package com.brivatix.ai.data.mqtt

import kotlin.math.abs

object MqttRecoveryPolicy {
    const val TICK_MS = 30 * 1000L

    const val STUCK_CONNECT_MS = 3 * 60 * 1000L

    const val RESTART_AFTER_MS = 5 * 60 * 1000L

    const val MIN_GAP_MS = 30 * 60 * 1000L

    fun connectIsStuck(nowMs: Long, connectStartedAt: Long?): Boolean = connectStartedAt?.let { nowMs - it >= STUCK_CONNECT_MS } ?: false

    fun shouldRestart(uptimeMs: Long?, msSinceLastRestart: Long?, deviceRestartEnabled: Boolean): Boolean {
        if (!deviceRestartEnabled) return false
        if (uptimeMs == null || uptimeMs < RESTART_AFTER_MS) return false
        // abs treats a negative gap by its size, so -10 minutes blocks a restart just as +10
        // minutes does; a null gap allows one.
        if (msSinceLastRestart != null && abs(msSinceLastRestart) < MIN_GAP_MS) return false
        return true
    }

    fun restartDue(uptimeMs: Long?, msSinceLastRestart: Long?): Boolean = shouldRestart(uptimeMs, msSinceLastRestart, true)
}
