package com.brivatix.ai.schedule

import com.brivatix.ai.AppRunner
import com.brivatix.ai.adslot.schedule.AdSlotPlayCounterStore
import com.brivatix.ai.schedule.Fixtures.ALWAYS
import com.brivatix.ai.schedule.Fixtures.campaign
import com.brivatix.ai.schedule.Fixtures.demo
import com.brivatix.ai.schedule.Fixtures.playlist
import com.brivatix.ai.schedule.Fixtures.start
import com.brivatix.ai.schedule.Fixtures.text
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.FetchingDownloadManager

/**
 * An ad slot in a zone as ZoneFragment plays it: AdSlotPlaybackCoordinator.prepare asks
 * AdSlotScheduleEvaluator, whose hourly rule (360 plays an hour, so 9 s apart) counts the plays
 * ProofOfPlayRepository records in AdSlotPlayCounterStore.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class AdSlotScheduleTest {
    private val runner = AppRunner()

    @After fun tearDown() = runner.stop()

    @Test
    fun adOverItsCapIsSkippedWithItsReasonAndPlaysAgainInTheNextWindow() {
        val ad = """{"mediaType":"ad_slot","mediaUrl":"MEDIA/ad-spot.txt","id":"m-ad","item_id":"i-ad",
            "settings":{"duration":2,"other_media_default_volume":0,"is_paused":false,"text":"AD SPOT"},
            "ad_slot":{"slot_timeline_id":"slot-cap1","ad_zone_id":"z1","ad_campaign_id":"ac1",
              "schedule":{"enabled":true,"rules":[{"from":"00:00","to":"24:00","plays_per_hour":360}]},
              "items":[{"ad_campaign_item_id":"aci1","sort_order":0,"duration_seconds":2,"mediaType":"text","mediaUrl":"MEDIA/ad-spot.txt"}]}}"""
        start(runner, "SCHED-AD1", playlist = playlist(campaign("c-ads", ALWAYS, ad, text("f", "FILLER", 3))),
            media = mapOf("ad-spot.txt" to demo("backend/media/ad-spot.txt")))

        // Moments the ad came on screen.
        val shown = mutableListOf<Long>()
        var wasShown = false
        runner.until(30_000) {
            val now = "AD SPOT" in runner.screen()
            if (now && !wasShown) shown += System.currentTimeMillis()
            wasShown = now
            shown.size >= 2
        }
        assertEquals(shown.toString(), 2, shown.size)
        assertTrue("ad again after ${shown[1] - shown[0]} ms", shown[1] - shown[0] >= 9_000)
        val skips = ShadowLog.getLogsForTag("ZoneFragment").map { it.msg }.filter { it.startsWith("ad slot skipped (m-ad)") }
        assertTrue(skips.toString(), skips.isNotEmpty() && skips.all { it.contains(": frequency_wait") })
        assertTrue(ShadowLog.getLogsForTag("AdSlotScheduleEvaluator").any { it.msg.startsWith("frequency: spacing (cap 360/h)") })
        assertTrue(AdSlotPlayCounterStore(runner.app).getHourPlayCount("slot-cap1") >= 1)
    }
}
