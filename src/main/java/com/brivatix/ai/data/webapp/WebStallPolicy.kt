/*
 * Turns periodic page samples into recovery actions by remembering when progress was last seen,
 * the last probe result and when a reload was last ordered. The caller calls reset when a new page
 * starts, then calls sample repeatedly with the current time and the FRAME_PROBE result, acting on
 * the returned Action. The state is kept across reset calls, so the escalation history survives
 * page reloads.
 */
package com.brivatix.ai.data.webapp

/**
 * Decides when a campaign WebView has stopped making progress and which
 * recovery action to take, escalating from a page reload to a player
 * restart to a device reboot.
 *
 * Pure logic — no Android types — so the decision sequence is unit-testable.
 */
class WebStallPolicy(
    /** No progress for this long ⇒ stall (default 45s). */
    private val deadlineMs: Long = 45_000L,
    /** Two stalls inside this window escalate from reload to scoped-restart. */
    private val reloadWindowMs: Long = 10 * 60 * 1000L,
    /** Two stalls inside this window escalate from scoped-restart to full reboot. */
    private val restartWindowMs: Long = 30 * 60 * 1000L,
    /**
     * Minimum spacing between reboots; a stall that would reboot again
     * inside it falls back to a reload.
     */
    private val rebootSpacingMs: Long = 6 * 60 * 60 * 1000L,
) {
    enum class Action { NONE, RELOAD, RESTART_PLAYER, REBOOT }

    /**
     * Start of the current deadline; null until reset or the first sample.
     */
    private var lastProgress: Long? = null
    private var frames: String? = null
    /**
     * Time this policy last returned RELOAD; it sets how far an early repeat stall escalates.
     */
    private var lastReload: Long? = null

    /** True between a reload and the next observed progress. */
    var recovering: Boolean = false
        private set

    /** A fresh page has just started; give it its full window. */
    fun reset(now: Long) {
        lastProgress = now
        frames = null
    }

    /**
     * Observe one sample and return what to do.
     *
     * [frames] is the result of [FRAME_PROBE]. A non-null sample counts as
     * progress; when [lowActivityConfirmed] is set, only if it differs from
     * the previous sample. A null sample never counts as progress.
     *
     * [lastRestart] / [lastReboot] are when the player was last restarted
     * and the device last rebooted, or null if unknown.
     */
    fun sample(
        now: Long,
        frames: String?,
        lowActivityConfirmed: Boolean = true,
        lastRestart: Long? = null,
        lastReboot: Long? = null,
    ): Action {
        // Without a prior reset, the first sample anchors the deadline at its own time.
        val anchor = lastProgress ?: now.also { lastProgress = it }
        // With lowActivityConfirmed false, any non-null sample counts as progress, even an
        // unchanged count.
        if (frames != null && (!lowActivityConfirmed || frames != this.frames)) {
            this.frames = frames
            lastProgress = now
            recovering = false
            return Action.NONE
        }
        // For example, after reset at 0 with unchanged samples, a sample at 44,999 returns NONE
        // and one at 45,000 is a stall.
        if (now - anchor < deadlineMs) return Action.NONE

        // Re-anchor so the next stall needs a full deadline again instead of
        // re-firing on every sample.
        lastProgress = now
        val since = lastReload
        // Example: a stall at 45s reloads and sets lastReload to 45s. A second stall at 90s is
        // within 10 min, so with lastRestart null the result is RESTART_PLAYER. lastReload is not
        // updated here.
        if (since == null || now - since >= reloadWindowMs) {
            lastReload = now
            recovering = true
            return Action.RELOAD
        }
        if (lastRestart == null || now - lastRestart >= restartWindowMs) {
            return Action.RESTART_PLAYER
        }
        // Only reboot when the last reboot is far enough in the past.
        if (lastReboot == null || now - lastReboot >= rebootSpacingMs) return Action.REBOOT
        // Spacing blocks the reboot: fall back to a reload.
        lastReload = now
        recovering = true
        return Action.RELOAD
    }

    companion object {
        /**
         * Counts animation frames with a self-rescheduling
         * requestAnimationFrame loop and returns the count together with
         * the document visibility state, as `count|visibilityState`.
         */
        const val FRAME_PROBE =
            "(function(){" +
                "var w=window;" +
                "if(!w.__sgxFrames){w.__sgxFrames=1;" +
                "var t=function(){w.__sgxFrames++;w.requestAnimationFrame(t);};" +
                "w.requestAnimationFrame(t);}" +
                "return w.__sgxFrames+'|'+document.visibilityState;" +
                "})()"
    }
}
