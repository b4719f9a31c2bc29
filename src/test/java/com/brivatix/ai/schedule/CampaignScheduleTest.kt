package com.brivatix.ai.schedule

import com.brivatix.ai.AppRunner
import com.brivatix.ai.schedule.Fixtures.at
import com.brivatix.ai.schedule.Fixtures.campaign
import com.brivatix.ai.schedule.Fixtures.hhmm
import com.brivatix.ai.schedule.Fixtures.nextMinute
import com.brivatix.ai.schedule.Fixtures.period
import com.brivatix.ai.schedule.Fixtures.playlist
import com.brivatix.ai.schedule.Fixtures.start
import com.brivatix.ai.schedule.Fixtures.text
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar

/**
 * Campaign schedules as the app joins them: the playlist arrives over the broker, PlayerViewModel
 * picks what is scheduled, ZoneFragment skips restricted items, and CampaignScheduler's validity
 * loop swaps campaigns when one's daily band closes and another's opens.
 */
@RunWith(RobolectricTestRunner::class)
class CampaignScheduleTest {
    private val runner = AppRunner()

    @After fun tearDown() = runner.stop()

    @Test
    fun campaignsComeInAndGoOutOfRotationWithTheirSchedules() {
        val switch = nextMinute(20_000)
        val today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1
        // Neither today nor tomorrow, so crossing midnight during the test changes nothing.
        val otherDays = BooleanArray(7) { it != today && it != (today + 1) % 7 }
        val restricted = """{"always_play":false,"restrictions":[{"type":"date","operator":"between","values":["2020-01-01","2020-01-31"]}]}"""
        start(runner, "SCHED-CAMP1", playlist = playlist(
            campaign("c-past", period("00:00", "24:00", start = "2020-01-01", end = "2020-01-31"), text("p", "PAST DATES", 3)),
            campaign("c-days", period("00:00", "24:00", days = otherDays), text("d", "OTHER DAYS", 3)),
            campaign("c-now", period(hhmm(at(-30, switch)), hhmm(switch)),
                text("o", "OPEN ITEM", 2), text("r", "RESTRICTED ITEM", 2, restricted)),
            campaign("c-next", period(hhmm(switch), hhmm(at(30, switch))), text("n", "NEXT CAMPAIGN", 3))))

        val seen = mutableSetOf<String>()
        while (System.currentTimeMillis() < switch.timeInMillis - 1000) { runner.run(100); seen += runner.screen() }
        assertTrue(seen.toString(), seen.any { "OPEN ITEM" in it })
        listOf("PAST DATES", "OTHER DAYS", "RESTRICTED ITEM", "NEXT CAMPAIGN").forEach { t ->
            assertFalse("$t shown: $seen", seen.any { t in it })
        }
        // The loop checks every 30 s: within that, c-now leaves the screen and c-next takes it.
        assertTrue(runner.screen(), runner.until(40_000) { "NEXT CAMPAIGN" in runner.screen() })
        assertFalse(runner.screen(), "OPEN ITEM" in runner.screen())
    }
}
