package com.brivatix.ai.schedule

import android.content.Context
import android.media.AudioManager
import android.view.WindowManager
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.schedule.Fixtures.ALWAYS
import com.brivatix.ai.schedule.Fixtures.campaign
import com.brivatix.ai.schedule.Fixtures.changeSettings
import com.brivatix.ai.schedule.Fixtures.demo
import com.brivatix.ai.schedule.Fixtures.hhmm
import com.brivatix.ai.schedule.Fixtures.playlist
import com.brivatix.ai.schedule.Fixtures.start
import com.brivatix.ai.schedule.Fixtures.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.util.Calendar
import kotlin.math.roundToInt

/**
 * The device side of the pushed settings as the app joins them: PlayerSettings.applySettings at
 * the start, and PlayerConfigRuntime's tick (working hours with the off-hours screen, its content
 * cached by OffHoursMedia and DisplayPower; brightness schedule; scheduled reboot through su).
 */
@RunWith(RobolectricTestRunner::class)
class DeviceScheduleTest {
    private val runner = AppRunner()
    private val suLog = File(System.getenv("BRIVATIX_SU_LOG") ?: "stubs/su.log")
    private val suStart = suLog.takeIf { it.isFile }?.length() ?: 0L

    @After fun tearDown() {
        runner.stop()
        // PlayerConfig is an object: the next test's first tick would still see these settings.
        PlayerConfig.update(runner.app, null)
    }

    /** Commands su was given since this test started. */
    private fun su(): List<String> =
        suLog.takeIf { it.isFile }?.readBytes()?.drop(suStart.toInt())?.toByteArray()?.let { String(it) }
            ?.lines()?.map { it.substringAfter('\t') }.orEmpty()

    @Test
    fun workingHoursCloseToTheOffHoursScreenAndOpenBackToPlayback() {
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        // Open on every day but today and tomorrow, so the test may cross midnight.
        val otherDays = (0..6).joinToString("") { if (it == today || it == (today + 1) % 7) "0" else "1" }
        val open = """{"working_schedule":{"type":"custom","schedule":[{"days":"1111111","from":"00:00","to":"24:00"}]}}"""
        fun closed(offHours: String) =
            """{"working_schedule":{"type":"custom","schedule":[{"days":"$otherDays","from":"00:00","to":"24:00"}],"off_hours":$offHours}}"""
        val code = "SCHED-WH1"
        start(runner, code, open, playlist(campaign("c-show", ALWAYS, text("s", "SHOW TIME", 5))),
            media = mapOf("offhours.png" to demo("backend/media/offhours.png")))
        assertTrue(runner.screen(), runner.until(15_000) { "SHOW TIME" in runner.screen() })

        changeSettings(code, closed("""{"mode":"content","content":{"id":"oh1","kind":"image","url":"MEDIA/offhours.png"}}"""))
        assertTrue(runner.screen(), runner.until(10_000) { "OffHoursFragment" in runner.screen() })
        val cached = File(runner.app.filesDir, "offhours/oh1.png")
        assertTrue(runner.until(5_000) { cached.length() == demo("backend/media/offhours.png").length() })
        assertTrue(TestHost.backend.received("media/offhours.png").isNotEmpty())

        changeSettings(code, closed("""{"mode":"display_off"}"""))
        assertTrue(su().toString(), runner.until(10_000) { "input keyevent 223" in su() })

        changeSettings(code, open)
        assertTrue(runner.screen(), runner.until(10_000) { "SHOW TIME" in runner.screen() })
        assertTrue(su().toString(), runner.until(3_000) { "input keyevent 224" in su() })
    }

    @Test
    fun aReachedRebootTimeSendsRebootToTheRootShell() {
        // The device has been up past the five minutes a scheduled reboot waits for.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        if (Calendar.getInstance().get(Calendar.SECOND) > 45) Thread.sleep(16_000)
        start(runner, "SCHED-RB1", """{"reboot":{"day":"daily","time":"${hhmm(Calendar.getInstance())}"}}""")
        assertTrue(su().toString(), runner.until(10_000) { "reboot" in su() })
        assertEquals(su().toString(), 1, su().count { it == "reboot" })
    }

    @Test
    fun pushedSettingsAreAppliedToTheDevice() {
        val player = start(runner, "SCHED-SET1", """{"volume":40,"keep_screen_powered_on":"ALWAYS",
            "brightness":{"mode":"schedule","value":80,"schedule":[{"from":"00:00","to":"24:00","value":30}]}}""")
        val audio = runner.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
        assertTrue(runner.until(8_000) { audio.getStreamVolume(AudioManager.STREAM_MUSIC) == (max * 0.4f).roundToInt() })
        assertTrue(player.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(runner.until(5_000) { player.window.attributes.screenBrightness == 0.3f })
    }
}
