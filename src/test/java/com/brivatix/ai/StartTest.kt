package com.brivatix.ai

import androidx.fragment.app.FragmentActivity
import com.brivatix.ai.ui.activity.LandingActivity
import com.brivatix.ai.ui.fragments.connection.ConnectingFragment
import com.brivatix.ai.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The start: the splash, then the player with the connecting screen while the back end gives no player record. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val runner = AppRunner()

    @After fun tearDown() = runner.stop()

    @Test
    fun splashThenConnectingScreen() {
        TestHost.fresh()
        runner.launch()
        assertTrue(runner.front is LandingActivity)
        assertTrue(runner.screen(), runner.until(6000) { runner.front is PlayerActivity })
        assertTrue(runner.screen(), runner.until(3000) {
            (runner.front as FragmentActivity).supportFragmentManager.fragments.any { it is ConnectingFragment && it.isResumed }
        })
    }
}
