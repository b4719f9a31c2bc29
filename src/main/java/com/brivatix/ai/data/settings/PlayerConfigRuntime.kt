/*
 * Runs a 30-second loop on the IO dispatcher that reapplies the pushed Setting to the device and
 * reports schedule transitions to its owner. Each tick holds a mutex, reads PlayerConfig.current
 * and runs its steps in a fixed order. Working hours come first, because the brightness step and
 * the brightness-timeout step both read the state it just updated; volume, reboot and download
 * checks follow. Per-session memory (last brightness written, drift start times, previous download
 * state) lives in fields that onSettingsChanged clears. The reboot de-duplication key persists in
 * SharedPreferences, so it survives process restarts. Owner callbacks always run on the main
 * dispatcher.
 */
package com.brivatix.ai.data.settings

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.SystemClock
import android.util.Log

import com.brivatix.ai.data.PlayerSettings
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.Setting
import com.brivatix.ai.ui.activity.LandingActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Keeps the pushed [Setting] (volume, brightness, reboot, working hours, downloads) enforced on
 * every tick:
 *
 *  - **Working hours** — evaluate the schedule each tick and notify the owner on changes.
 *  - **Brightness schedule** — write the time-varying target through [PlayerSettings].
 *  - **Volume / brightness timeouts** — restore the configured level after it drifted on the device.
 *  - **Scheduled reboots** — once the device has been up [MIN_UPTIME_BEFORE_REBOOT_MS], reboot at
 *    the configured wall-clock instant (de-duplicated per instant via SharedPreferences).
 *  - **Download window** — notify the owner when downloads become allowed.
 */
class PlayerConfigRuntime(
    private val context: Context,
    private val scope: CoroutineScope,
    private val onWorkingHoursChanged: (WorkingHours.State) -> Unit,
    private val onDownloadWindowOpened: () -> Unit,
) {

    /**
     * Handle to the running tick loop; null before start and after stop, which lets start detect
     * an existing loop.
     */
    private var job: Job? = null

    // Last value pushed to the OS, so the wall-clock brightness schedule doesn't re-issue a write
    // every tick.
    private var lastBrightness: Int? = UNSET

    // Counts how long the device's volume has drifted off the locked level.
    private var volumeDriftSince: Long? = null

    // Counts how long the device's brightness has drifted off the platform timeout target.
    private var brightnessDriftSince: Long? = null

    /**
     * Volatile because it is written from IO-dispatcher ticks while the owner may read it from
     * other threads; it starts as Open until the first tick evaluates the schedule.
     */
    @Volatile
    var workingHours: WorkingHours.State = WorkingHours.State.Open
        private set

    /**
     * Serialises the periodic tick with the immediate tick launched by onSettingsChanged, so two
     * ticks never interleave their reads and writes of the drift timers and lastBrightness.
     */
    private val tickLock = Mutex()

    /** Previous download-window state, to spot the closed → open transition. */
    private var downloadsWereAllowed: Boolean? = null

    fun start() {
        // Calling start twice keeps a single loop; after stop the job is null, so a new loop can
        // be launched.
        if (job?.isActive == true) return
        job = scope.launch(Dispatchers.IO) {
            // Probe the system-settings write permission once before ticking.
            PlayerSettings.canWriteSystemSettings()
            while (isActive) {
                // A failing tick is logged and the loop keeps going, so one bad setting or
                // platform call does not end enforcement.
                tickLogged()
                delay(TICK_MS)
            }
        }
    }

    /**
     * Cancelling the job ends the loop at its next suspension point, the delay or the lock.
     */
    fun stop() {
        job?.cancel()
        job = null
    }

    /** Forget applied state and drift timers, then re-evaluate the new settings right away. */
    fun onSettingsChanged() {
        // UNSET can never equal a brightness target, so the next applyBrightness always writes,
        // even if the level matches the previous session.
        lastBrightness = UNSET
        volumeDriftSince = null
        brightnessDriftSince = null
        // Runs outside the loop so the new settings take effect now instead of up to 30 seconds
        // later; tickLock orders it against the loop's own tick.
        scope.launch(Dispatchers.IO) { tickLogged() }
    }

    /** One tick at the current time; a failure is logged, never thrown. */
    private suspend fun tickLogged() {
        try {
            tick(Calendar.getInstance())
        } catch (e: Exception) {
            Log.e(TAG, "config tick failed: ${e.message}", e)
        }
    }

    private suspend fun tick(now: Calendar) = tickLock.withLock {
        val setting = PlayerConfig.current

        // Must run before applyBrightness and enforceBrightnessTimeout, which decide display-off
        // from the workingHours field this call updates.
        evaluateWorkingHours(setting, now)
        applyBrightness(setting, now)
        enforceVolumeTimeout(setting)
        enforceBrightnessTimeout(setting)
        checkRebootSchedule(setting, now)
        checkDownloadWindow()
    }

    /**
     * Notify the owner when the download window opens, or while it is open and a playlist is
     * still held.
     */
    private suspend fun checkDownloadWindow() {
        val allowed = PlayerConfig.downloadsAllowed(context)
        // On the first tick wasAllowed is null, not false, so an open window alone does not fire;
        // only a held playlist does.
        val wasAllowed = downloadsWereAllowed
        downloadsWereAllowed = allowed
        // Kick the holding download when the window has just opened, or while it's open but a
        // playlist is still held.
        val hasHeld = SharedPrefsHelper(context).getString("PREF_HELD_PLAYLIST")?.isNotEmpty() == true
        // Example: a window closed on one tick (false) and open on the next fires once; later open
        // ticks fire again only while PREF_HELD_PLAYLIST is non-empty.
        if (allowed && (wasAllowed == false || hasHeld)) {
            Log.i(TAG, "downloads allowed — applying held content / resuming deferred downloads")
            withContext(Dispatchers.Main) { onDownloadWindowOpened() }
        }
    }

    private suspend fun evaluateWorkingHours(setting: Setting, now: Calendar) {
        val state = WorkingHours.evaluate(setting.working_schedule, now)
        // The callback fires only on a change of state, not on every tick.
        if (state == workingHours) return
        Log.i(TAG, "working hours: $workingHours -> $state")
        workingHours = state
        withContext(Dispatchers.Main) { onWorkingHoursChanged(state) }
    }

    private fun applyBrightness(setting: Setting, now: Calendar) {
        // While closed with display-off, drive brightness to 0 regardless of the wall-clock
        // brightness schedule.
        val closed = workingHours as? WorkingHours.State.Closed
        // A closed state with any other mode still follows the wall-clock brightness schedule.
        val target = if (closed?.mode == WorkingHours.Mode.DISPLAY_OFF) 0 else brightnessFor(setting, now)
        // Skips the platform write when the target equals what this session last wrote;
        // onSettingsChanged clears that memory with UNSET.
        if (target == lastBrightness) return
        lastBrightness = target
        PlayerSettings.setBrightnessLevel(target)
    }

    /**
     * Re-assert the platform's volume: when `volume_timeout` > 0, if the device's media volume has
     * drifted off the locked target for at least that many minutes, restore it.
     */
    private fun enforceVolumeTimeout(setting: Setting) {
        val target = PlayerSettings.targetVolumePercent(setting) ?: return
        val timeoutMin = setting.volume_timeout ?: 0
        // Reaching the target, or turning the timeout off, clears the drift timer, so drift must
        // last continuously to trigger a restore.
        if (timeoutMin <= 0 || PlayerSettings.isVolumeAt(target)) {
            volumeDriftSince = null
            return
        }
        val now = SystemClock.elapsedRealtime()
        // The first off-target tick stamps the start time. Example: with volume_timeout 5 the
        // threshold is 300,000 ms of elapsedRealtime; with 30-second ticks the restore lands on
        // roughly the tenth tick after drift was seen. elapsedRealtime ignores wall-clock changes.
        if (now - (volumeDriftSince ?: now.also { volumeDriftSince = it }) >= timeoutMin * 60_000L) {
            Log.i(TAG, "volume was changed on the device ${timeoutMin} min ago — restoring $target%")
            PlayerSettings.setVolume(target)
            volumeDriftSince = null
        }
    }

    /**
     * Re-assert the platform's brightness timeout: when `brightness.timeout` > 0 and the device's
     * brightness has drifted off the locked value for at least that many minutes, restore it. Only
     * enforced for a steady (non-schedule) brightness, and not while closed with display-off.
     */
    private fun enforceBrightnessTimeout(setting: Setting) {
        // A null target means enforcement does not apply (schedule mode, timeout off, or
        // display-off), and the timer is cleared so a later change starts fresh.
        val target = brightnessTimeoutTarget(setting, workingHours) ?: run {
            brightnessDriftSince = null
            return
        }
        val timeoutMin = setting.brightness?.timeout ?: 0
        // Without permission to write system settings no restore can happen, so the timer is
        // cleared rather than left running.
        if (!PlayerSettings.canWriteSystemSettings() || PlayerSettings.isBrightnessAt(target)) {
            brightnessDriftSince = null
            return
        }
        val now = SystemClock.elapsedRealtime()
        if (now - (brightnessDriftSince ?: now.also { brightnessDriftSince = it }) >= timeoutMin * 60_000L) {
            Log.i(TAG, "brightness was changed on the device ${timeoutMin} min ago — restoring ${target}%")
            PlayerSettings.setBrightnessLevel(target)
            brightnessDriftSince = null
        }
    }

    /** Reboot once per scheduled instant, but never within [MIN_UPTIME_BEFORE_REBOOT_MS] of boot. */
    private fun checkRebootSchedule(setting: Setting, now: Calendar) {
        // Both guards come before the SharedPreferences read, so a tick that is not due does no
        // I/O.
        if (!RebootSchedule.isDue(setting.reboot, now)) return
        // elapsedRealtime counts from boot, so for the first 300,000 ms after boot a due reboot is
        // skipped.
        if (SystemClock.elapsedRealtime() < MIN_UPTIME_BEFORE_REBOOT_MS) return

        // The key has minute resolution, so the two 30-second ticks that fall in one due minute
        // share a key and only the first reboots.
        val key = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(now.time)
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_LAST_REBOOT, null) == key) return

        // Record before issuing the reboot so a failed attempt is not retried every tick.
        prefs.edit().putString(KEY_LAST_REBOOT, key).commit()
        Log.i(TAG, "scheduled reboot (${setting.reboot?.day} ${setting.reboot?.time})")
        // Real reboot when rooted; otherwise restart the player app.
        if (!PlayerSettings.rebootPlayer()) restartApp()
    }

    private fun restartApp() {
        Log.i(TAG, "no root — restarting the player app instead")
        Companion.restartApp(context)
    }

    companion object {
        private const val TAG = "PlayerConfigRuntime"
        private const val TICK_MS = 30_000L
        private const val PREFS = "brivatix.player.config.runtime"
        private const val KEY_LAST_REBOOT = "last_scheduled_reboot"

        /** Minimum device uptime before a scheduled reboot may fire. */
        private const val MIN_UPTIME_BEFORE_REBOOT_MS = 5 * 60_000L

        /**
         * A fixed request code, so FLAG_CANCEL_CURRENT replaces any earlier restart intent instead
         * of piling up.
         */
        private const val RESTART_REQUEST_CODE = 4711

        /**
         * Resolve the timeout-enforced brightness level: the platform's steady `value`, or null when
         * timeout enforcement doesn't apply — in `schedule` mode, when the feature is disabled
         * (`timeout` <= 0), or while the player is closed with display-off.
         */
        fun brightnessTimeoutTarget(setting: Setting, workingHours: WorkingHours.State): Int? {
            // Returns null when brightness or its steady value is missing, because there is then
            // no level to restore.
            val brightness = setting.brightness ?: return null
            val value = brightness.value ?: return null
            if (brightness.mode.equals("schedule", ignoreCase = true)) return null
            val timeout = brightness.timeout ?: 0
            if (timeout <= 0) return null
            if ((workingHours as? WorkingHours.State.Closed)?.mode == WorkingHours.Mode.DISPLAY_OFF) return null
            return value
        }

        /**
         * Relaunch the player's [LandingActivity] through an alarm two seconds out and kill this
         * process. The caller decides when; this does not delay.
         */
        fun restartApp(context: Context) {
            // NEW_TASK is needed because the activity is started from a non-activity context.
            val relaunch = Intent(context, LandingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            val pending = PendingIntent.getActivity(
                context,
                RESTART_REQUEST_CODE,
                relaunch,
                PendingIntent.FLAG_CANCEL_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0,
            )
            val alarms = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm is held by the system, so it still fires after this process is killed. RTC
            // does not wake a sleeping device, so the relaunch waits until the device is awake.
            alarms.set(AlarmManager.RTC, System.currentTimeMillis() + 2_000, pending)
            // Kills this process right away; the relaunch depends on the alarm set above.
            android.os.Process.killProcess(android.os.Process.myPid())
        }

        /** Sentinel meaning "brightness not yet applied this session". */
        private const val UNSET = Int.MIN_VALUE

        /**
         * Resolve the brightness (0–100) for the current wall-clock time: the first `schedule` slot
         * whose window contains [now], else the unconditional `value`, else null. Pure.
         */
        fun brightnessFor(setting: Setting, now: Calendar): Int? {
            val brightness = setting.brightness ?: return null

            if (brightness.mode.equals("schedule", ignoreCase = true)) {
                // Slots are checked in list order and the first whose window contains now wins, so
                // overlapping slots resolve to the earlier one.
                val slot = brightness.schedule.orEmpty().firstOrNull { slot ->
                    val from = ScheduleWindow.parseTime(slot.from) ?: return@firstOrNull false
                    val to = ScheduleWindow.parseTime(slot.to) ?: return@firstOrNull false
                    // Slots apply on every day of the week.
                    ScheduleWindow.isInside(ScheduleWindow.Range(BooleanArray(7) { true }, from, to), now)
                }
                // Out-of-range values are clamped, for example 130 becomes 100 and -5 becomes 0.
                slot?.value?.let { return it.coerceIn(0, 100) }
            }

            // Reached in schedule mode when no slot matches, so the steady value acts as the
            // fallback; it returns null when that is also absent.
            return brightness.value?.let { it.coerceIn(0, 100) }
        }
    }
}
