package com.brivatix.ai.remote

import android.os.Looper
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.utils.TimeFormats
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ProjectedScreen
import java.time.Duration

/**
 * Proof screenshots: `capture_proof_screenshot` uploads a picture of the screen to the
 * back end's player/screenshot; `proof_screenshot_schedule` takes one every interval until its
 * end, and an interval of 0 stops it. Without root (the su stand-in) the picture comes from the
 * screen capture the user allowed, one consent per picture.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProjectedScreen::class, ProjectedScreen.ScreenImage::class])
class ProofScreenshotTest {
    private val runner = AppRunner()
    private val player = RemotePlayer(runner, "PS" + System.nanoTime().toString(36).uppercase().takeLast(6))
    private val uploads get() = TestHost.backend.received("player/screenshot")

    @After fun tearDown() = runner.stop()

    @Test
    fun requestedScreenshotArrivesAtTheBackEnd() {
        player.start().grantScreenCapture()
        player.send("""{"action":"capture_proof_screenshot","data":{}}""", player.code)
        assertTrue(runner.until(8000) { uploads.isNotEmpty() })
        assertEquals("POST", uploads.single().method)
        assertTrue(uploads.single().body, uploads.single().body.matches(Regex("<\\d{4,} bytes>")))
    }

    @Test
    fun scheduleTakesOnePerIntervalUntilItsEndAndZeroStops() {
        player.start().grantScreenCapture()
        val schedule = { json: String -> player.send("""{"action":"proof_screenshot_schedule","data":$json}""", player.code) }
        schedule("""{"interval":1}""")
        runner.run(300)
        assertTrue(uploads.isEmpty())
        minutesPass(1)
        assertTrue(runner.until(8000) { uploads.size == 1 })

        // The consent is spent: without a new one the next interval has nothing to capture with, as the
        // player's log says (sent with a watchdog tick). The clock moves on until it does: the schedule's
        // next interval is set only once the upload has returned.
        assertTrue(runner.until(8000) { minutesPass(1); player.published.any { "Proof screenshot: no screen capture" in it.second } })
        assertEquals(1, uploads.size)
        player.grantScreenCaptureAgain()
        minutesPass(1)
        assertTrue(runner.until(8000) { uploads.size == 2 })

        player.grantScreenCaptureAgain()
        schedule("""{"interval":0}""")
        runner.run(300)
        minutesPass(2)
        runner.run(2000)
        assertEquals("0 stops the schedule", 2, uploads.size)

        schedule("""{"interval":1,"ends_at":"${TimeFormats.iso(System.currentTimeMillis() - 1000)}"}""")
        runner.run(300)
        minutesPass(2)
        runner.run(2000)
        assertEquals("a schedule past its end takes none", 2, uploads.size)
    }

    /** The player's clock moves on (its timers run on the main looper). */
    private fun minutesPass(minutes: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(minutes).plusSeconds(1))
}
