package com.brivatix.ai.remote

import android.content.Intent
import com.brivatix.ai.AppRunner
import com.brivatix.ai.data.remote.RemoteRecovery
import com.brivatix.ai.ui.player.PlayerActivity
import android.os.Looper
import kotlinx.coroutines.runBlocking
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Recovery commands: `restart_player`, `resume_player` and `reboot_device` go through
 * RemoteRecovery, and the player answers each on its topic (`recovery_status`) with what it
 * decided. The device stand-in's su grants no root, so only the player's own start is possible.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteRecoveryTest {
    private val runner = AppRunner()
    private val player = RemotePlayer(runner, "RR" + System.nanoTime().toString(36).uppercase().takeLast(6))

    @After fun tearDown() = runner.stop()

    @Test
    fun eachRecoveryCommandAnswersWhatThePlayerDecided() {
        player.start()
        val players = { runner.activities.count { it.get() is PlayerActivity } }
        val before = players()
        for (action in listOf("restart_player", "resume_player", "reboot_device")) player.send("""{"action":"$action"}""")
        val answers = {
            player.messages(player.code).map { JSONObject(it) }.filter { it.optString("action") == "recovery_status" }
                .associate { it.getString("command") to it.getString("status") }
        }
        assertTrue(runner.until(5000) { answers().size == 3 })
        assertEquals(mapOf("restart_player" to "permission_required", "resume_player" to "scheduled",
            "reboot_device" to "permission_required"), answers())
        assertEquals("resume_player brings the player to the front", before + 1, players())
        assertTrue(player.shell().toString(), player.shell().none { "am force-stop" in it || "reboot" in it })
    }

    @Test
    fun recoveryGuards() {
        val app = RuntimeEnvironment.getApplication()
        // Without root only the player's own start is possible, as an activity start.
        assertEquals("permission_required", recover(app, "restart_player", false))
        assertEquals("permission_required", recover(app, "reboot_device", false))
        assertEquals("permission_required", recover(app, "anything", false))
        assertEquals("scheduled", recover(app, "resume_player", false))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component?.className)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0 && started.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)

        // With root each command goes to su (the stand-in, first on PATH); an unknown one is not confirmed.
        assumeTrue(System.getenv("PATH").orEmpty().substringBefore(':').endsWith("stubs/bin"))
        val log = java.io.File(System.getenv("BRIVATIX_SU_LOG"))
        val mark = if (log.exists()) log.readLines().size else 0
        assertEquals("scheduled", recover(app, "restart_player", true))
        assertEquals("scheduled", recover(app, "reboot_device", true))
        assertEquals("recovery_unconfirmed", recover(app, "format_disk", true))
        assertEquals(listOf(RemoteRecovery.command("restart_player"), RemoteRecovery.command("reboot_device")),
            log.readLines().drop(mark).map { it.substringAfter('\t') })
        assertTrue(RemoteRecovery.command("restart_player").startsWith("(sleep 2; am force-stop com.brivatix.ai; am start -n com.brivatix.ai/.ui.player.PlayerActivity)"))
    }

    /** RemoteRecovery.execute off the main thread, as the service runs it, while the main looper runs. */
    private fun recover(app: android.content.Context, action: String, root: Boolean): String {
        val result = java.util.concurrent.atomic.AtomicReference<Result<String>>()
        thread { result.set(runCatching { runBlocking { RemoteRecovery.execute(app, action, root) } }) }
        while (result.get() == null) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
        return result.get().getOrThrow()
    }
}
