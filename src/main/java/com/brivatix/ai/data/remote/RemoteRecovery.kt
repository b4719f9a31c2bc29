/*
 * Runs remote recovery actions for the player: an action name maps to a shell command that runs
 * through su when root is available, and without root the player activity can only be brought back
 * to the front. A volatile flag tracks whether the player is in the foreground, and the kernel
 * boot id is read once, on first use. execute reports a status string instead of throwing.
 */
package com.brivatix.ai.data.remote

import android.content.Context
import android.content.Intent
import com.brivatix.ai.data.screencapture.CaptureProcess
import com.brivatix.ai.ui.player.PlayerActivity
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object RemoteRecovery {
    /**
     * Volatile so a write from one thread is seen by readers on other threads.
     */
    @Volatile private var playerForeground = false

    fun setPlayerForeground(value: Boolean) {
        playerForeground = value
    }

    fun getPlayerForeground(): Boolean = playerForeground

    // Only boot ids of 20 to 64 characters are accepted.
    val deviceBootId: String? by lazy {
        try {
            File("/proc/sys/kernel/random/boot_id")
                .readText()
                .trim()
                .takeIf { it.length in 20..64 }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * The restart and reboot commands sleep two seconds in a background subshell with output
     * discarded, so su can return at once; an unknown action throws IllegalStateException.
     */
    fun command(action: String): String =
        when (action) {
            "restart_player" -> "(sleep 2; am force-stop com.brivatix.ai; am start -n com.brivatix.ai/.ui.player.PlayerActivity) >/dev/null 2>&1 &"
            "resume_player" -> "am start -n com.brivatix.ai/.ui.player.PlayerActivity"
            "reboot_device" -> "(sleep 2; reboot) >/dev/null 2>&1 &"
            else -> error("unsupported_recovery")
        }

    suspend fun execute(
        context: Context,
        action: String,
        rootAvailable: Boolean,
    ): String {
        if (!rootAvailable) {
            // Without root only resume_player is possible, as a normal activity start on the main
            // thread.
            if (action != "resume_player") return "permission_required"
            return withContext(Dispatchers.Main) {
                try {
                    context.startActivity(
                        Intent(context, PlayerActivity::class.java).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        ),
                    )
                    "scheduled"
                } catch (_: Exception) {
                    "permission_required"
                }
            }
        }

        return try {
            val process = ProcessBuilder("su", "-c", command(action)).start()
            // A zero result counts as scheduled and anything else as permission_required; any
            // exception, including one from an unsupported action, gives recovery_unconfirmed.
            if (CaptureProcess.run(process, 2500L) == 0) "scheduled" else "permission_required"
        } catch (_: Exception) {
            "recovery_unconfirmed"
        }
    }
}
