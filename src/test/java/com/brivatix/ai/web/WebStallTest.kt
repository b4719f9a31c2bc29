package com.brivatix.ai.web

import android.app.AlarmManager
import android.content.Context
import android.os.Looper
import com.brivatix.ai.AppRunner
import com.brivatix.ai.ui.activity.LandingActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowProcess
import standin.FetchingDownloadManager
import java.time.Duration

/**
 * WebViewFragment's stall watchdog on a web-app item. The fragment's clock
 * (System.currentTimeMillis) follows the looper's here, so two minutes pass in a moment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class], instrumentedPackages = ["com.brivatix.ai.ui.fragments.webview"])
class WebStallTest {
    private val runner = AppRunner()
    private val player = WebPlayer(runner)

    @After fun tearDown() = runner.stop()

    @Test
    fun frozenPageIsReloadedThenThePlayerRestarts() {
        player.startPaired()
        val page = player.showWebApp(player.webApp("c-web"))
        val main = shadowOf(Looper.getMainLooper())
        // Robolectric's windows report GONE; a device shows the player's window (the probe samples only then).
        page.rootView.parent.let { it.javaClass.getMethod("dispatchAppVisibility", Boolean::class.javaPrimitiveType).invoke(it, true) }
        // The first frame probe (every 10 s) is answered: the page draws, so the watchdog is armed.
        main.idleFor(Duration.ofSeconds(10))
        assertTrue(shadowOf(page).lastEvaluatedJavascript.orEmpty().contains("__sgxFrames"))
        shadowOf(page).lastEvaluatedJavascriptCallback.onReceiveValue("\"7|visible\"")
        // Then the page stops answering: after 45 s without progress it is reloaded ...
        main.idleFor(Duration.ofSeconds(60))
        assertTrue(ShadowLog.getLogsForTag("WebViewFragment").any { it.msg == "page froze, reloading" })
        val stall = runner.app.getSharedPreferences("brivatix.web.stall", Context.MODE_PRIVATE)
        assertEquals(0L, stall.getLong("restart_at", 0L))
        // ... and when it freezes again soon after, the player restarts (an alarm relaunches it).
        main.idleFor(Duration.ofSeconds(50))
        assertTrue(stall.getLong("restart_at", 0L) > 0L)
        main.idleFor(Duration.ofSeconds(13))
        assertTrue(runner.until(3000) { ShadowProcess.wasKilled(android.os.Process.myPid()) })
        val alarm = shadowOf(runner.app.getSystemService(AlarmManager::class.java)).peekNextScheduledAlarm()
        assertEquals(LandingActivity::class.java.name, shadowOf(alarm!!.operation).savedIntent.component!!.className)
    }
}
