package com.brivatix.ai.schedule

import com.brivatix.ai.adslot.model.AdScheduleRule
import com.brivatix.ai.adslot.model.AdSlotPayload
import com.brivatix.ai.adslot.model.AdSlotSchedule
import com.brivatix.ai.adslot.model.FrequencyCap
import com.brivatix.ai.adslot.schedule.AdFrequencyPolicy
import com.brivatix.ai.adslot.schedule.AdSlotPlayCounterStore
import com.brivatix.ai.adslot.schedule.AdSlotScheduleEvaluator
import com.brivatix.ai.data.restriction.CampaignScheduler
import com.brivatix.ai.data.restriction.RestrictionEngine
import com.brivatix.ai.data.restriction.TimePlanner
import com.brivatix.ai.data.settings.PlayerConfigRuntime
import com.brivatix.ai.data.settings.RebootSchedule
import com.brivatix.ai.data.settings.WorkingHours
import com.brivatix.ai.domain.Brightness
import com.brivatix.ai.domain.BrightnessSlot
import com.brivatix.ai.domain.OffHours
import com.brivatix.ai.domain.OffHoursContent
import com.brivatix.ai.domain.Reboot
import com.brivatix.ai.domain.ScheduleSlot
import com.brivatix.ai.domain.Setting
import com.brivatix.ai.domain.WorkingSchedule
import com.brivatix.ai.domain.model.campaign.Campaign
import com.brivatix.ai.domain.model.campaign.CampaignSchedule
import com.brivatix.ai.domain.model.campaign.Restriction
import com.brivatix.ai.schedule.Fixtures.day
import com.brivatix.ai.schedule.Fixtures.period
import com.google.gson.Gson
import com.google.gson.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs

/**
 * The rules the schedule jobs rest on. The code reads the device clock, so the tests that go
 * through it set the device's zone such that the local time is the one a case needs.
 */
@RunWith(RobolectricTestRunner::class)
class ScheduleRulesTest {

    /** Runs [block] with the device zone set so that the local time is [h]:[m]. */
    private fun atLocal(h: Int, m: Int, block: () -> Unit) {
        if (Calendar.getInstance().get(Calendar.SECOND) >= 57) Thread.sleep(4_000)
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        var offset = (h * 60 + m - utc.get(Calendar.HOUR_OF_DAY) * 60 - utc.get(Calendar.MINUTE) + 2880) % 1440
        if (offset > 720) offset -= 1440
        val old = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("GMT%s%02d:%02d".format(if (offset < 0) "-" else "+", abs(offset) / 60, abs(offset) % 60)))
        try { block() } finally { TimeZone.setDefault(old) }
    }

    private fun schedule(from: String, to: String, start: String = "2020-01-01", end: String = "2099-12-31",
                         days: BooleanArray = BooleanArray(7) { true }): CampaignSchedule =
        Gson().fromJson(period(from, to, start, end, days), CampaignSchedule::class.java)

    private fun restriction(type: String, op: String, vararg values: String, join: String? = null) =
        Restriction(type, op, values.toList(), join)

    private fun local(daysAgo: Int = 0, h: Int = 0, m: Int = 0): Calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, m)
        set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    @Test
    fun campaignBandsAroundMidnightAnd2400() {
        val engine = RestrictionEngine()
        fun on(s: CampaignSchedule) = engine.isCampaignScheduled(s, null)
        atLocal(0, 30) {
            val today = day(local()); val yesterday = day(local(1))
            assertTrue(on(schedule("22:00", "01:00")))
            // The early hours of a night band belong to the day it started on.
            assertTrue(on(schedule("22:00", "01:00", end = yesterday)))
            assertFalse(on(schedule("22:00", "01:00", start = today)))
            assertTrue(on(schedule("22:00", "01:00", days = BooleanArray(7) { it == local(1).get(Calendar.DAY_OF_WEEK) - 1 })))
            assertFalse(on(schedule("22:00", "01:00", days = BooleanArray(7) { it == local().get(Calendar.DAY_OF_WEEK) - 1 })))
            assertTrue(on(schedule("00:30", "24:00")))
            assertFalse(on(schedule("00:00", "00:30")))
            assertFalse(on(schedule("18:00", "24:00")))
            assertTrue(on(schedule("00:00", "00:00")))
            assertFalse(on(schedule("00:00", "24:00", start = day(local(-1)))))
            assertEquals(local(-1).timeInMillis, engine.getCampaignEndTime(schedule("18:00", "24:00", end = today)))
            assertEquals(local(-1, 1).timeInMillis, engine.getCampaignEndTime(schedule("22:00", "01:00", end = today)))
            assertNull(engine.getCampaignEndTime(CampaignSchedule(true, null)))
            // A time restriction on a media item, in both forms and with its negation.
            assertTrue(engine.isMediaScheduled(false, listOf(restriction("time", "between", "22:00", "01:00"))))
            assertFalse(engine.isMediaScheduled(false, listOf(restriction("time", "between", "23:00-00:30"))))
            assertTrue(engine.isMediaScheduled(false, listOf(restriction("time", "not_between", "23:00-00:30"))))
            assertTrue(engine.isMediaScheduled(true, listOf(restriction("time", "between", "23:00-00:30"))))
        }
        atLocal(23, 30) {
            assertTrue(on(schedule("18:00", "24:00")))
            assertTrue(on(schedule("22:00", "01:00", start = day(local()))))
            assertFalse(on(schedule("22:00", "01:00", end = day(local(1)))))
            assertFalse(on(schedule("00:00", "23:30")))
        }
    }

    @Test
    fun daysTagsAndJoins() = atLocal(12, 0) {
        val engine = RestrictionEngine()
        val now = Calendar.getInstance()
        val today = now.get(Calendar.DAY_OF_WEEK) - 1
        val name = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")[today]
        val iso = ((today + 6) % 7 + 1).toString()
        fun media(vararg r: Restriction) = engine.isMediaScheduled(false, r.toList())
        assertTrue(engine.isCampaignScheduled(schedule("00:00", "24:00", days = BooleanArray(7) { it == today }), null))
        assertFalse(engine.isCampaignScheduled(schedule("00:00", "24:00", days = BooleanArray(7) { it != today }), null))
        assertTrue(media(restriction("day", "in", name.uppercase())))
        assertTrue(media(restriction("days", "in", iso)))
        assertFalse(media(restriction("day", "not_in", name.take(3))))
        assertFalse(media(restriction("date", "between", "2020-01-01", "2020-01-31")))
        assertTrue(media(restriction("date", "is", day(now))))
        // OR starts a new group; without it every restriction must hold.
        assertTrue(media(restriction("date", "between", "2020-01-01", "2020-01-31"), restriction("day", "in", name, join = "OR")))
        assertFalse(media(restriction("day", "in", name), restriction("date", "between", "2020-01-01", "2020-01-31")))
        // Tags: the player's own, the playlist's and the campaign's.
        val vip = restriction("player_tag", "in", "vip")
        assertFalse(media(vip))
        assertTrue(engine.isCampaignScheduled(CampaignSchedule(false, null, listOf(vip)), listOf("VIP")))
        engine.mergePlayerIdentity(listOf("vip"), "Lobby", null, null)
        assertTrue(media(vip))
        assertFalse(media(restriction("player_tag", "not_in", "vip")))
        engine.mergePlayerIdentity(null, null, null, "Hall A")
        assertTrue(media(vip, restriction("location", "is", "hall a"), restriction("player_name", "starts_with", "lob")))
        // A recurrence marks a trigger, not a gate; an unknown type never holds.
        assertTrue(media(restriction("time", "every_day")))
        assertFalse(media(restriction("weather", "is", "sunny")))
    }

    @Test
    fun adSlotCapsSpacingAndWindows() {
        val min = 60_000L
        val now = System.currentTimeMillis()
        assertTrue(AdFrequencyPolicy.decide(null, 99, now, now).allowed)
        assertEquals(AdFrequencyPolicy.REASON_NO_PLAYS, AdFrequencyPolicy.decide(0, 0, null, now).reason)
        assertEquals(AdFrequencyPolicy.REASON_HOURLY_CAP, AdFrequencyPolicy.decide(4, 4, null, now).reason)
        // 4 an hour: 15 min apart, less the 10 % tolerance.
        assertEquals(AdFrequencyPolicy.REASON_SPACING, AdFrequencyPolicy.decide(4, 1, now - 13 * min, now).reason)
        assertTrue(AdFrequencyPolicy.decide(4, 1, now - 13 * min - 30_000, now).allowed)
        val monday2330 = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 3, 23, 30) }
        fun cap(vararg rules: AdScheduleRule) = AdFrequencyPolicy.playsPerHourNow(rules.toList(), monday2330)
        assertEquals(6, cap(AdScheduleRule(listOf(1), "18:00", "24:00", 6)))
        assertNull(cap(AdScheduleRule(listOf(2), "18:00", "24:00", 6)))
        assertEquals(4, cap(AdScheduleRule(null, "00:00", "24:00", 6), AdScheduleRule(emptyList(), "23:00", "24:00", 4)))
        assertNull(cap(AdScheduleRule(null, "00:00", "24:00", 6), AdScheduleRule(null, "23:00", "24:00", null)))

        // Flight times: start included, end excluded, 24:00 arriving as the next midnight.
        val planner = TimePlanner()
        fun clock(h: Int, m: Int, s: Int = 0) = Calendar.getInstance().apply { set(1970, Calendar.JANUARY, 1, h, m, s) }
        assertTrue(planner.isTimeInRange(clock(18, 0), clock(0, 0), clock(23, 59, 59)))
        assertFalse(planner.isTimeInRange(clock(18, 0), clock(0, 0), clock(0, 0)))
        assertTrue(planner.isTimeInRange(clock(22, 0), clock(2, 0), clock(1, 59)))
        assertFalse(planner.isTimeInRange(clock(10, 0), clock(12, 0), clock(12, 0)))
        assertTrue(planner.isTimeInRange(clock(0, 0), clock(0, 0), clock(13, 0)))

        atLocal(9, 0) {
            val store = AdSlotPlayCounterStore(RuntimeEnvironment.getApplication())
            val evaluator = AdSlotScheduleEvaluator(TimePlanner(), store)
            // Per-daypart cap: one morning play, then the morning is used up.
            val daypartCap = AdSlotPayload("slot-dp", "z", "ac", frequency_cap = FrequencyCap(mapOf("morning" to 1, "evening" to 0)))
            assertNull(evaluator.blockReason(daypartCap))
            store.recordPlay("slot-dp", "morning", 10)
            assertEquals(AdSlotScheduleEvaluator.BLOCK_FREQUENCY, evaluator.blockReason(daypartCap))
            // Hourly rule of 1: a play in the last hour does not count in this one.
            val hourly = AdSlotPayload("slot-h", "z", "ac",
                schedule = AdSlotSchedule(enabled = true, rules = listOf(AdScheduleRule(null, "00:00", "24:00", 1))))
            store.recordPlay("slot-h", "morning", 10, System.currentTimeMillis() - 61 * min)
            assertNull(evaluator.blockReason(hourly))
            store.recordPlay("slot-h", "morning", 10)
            assertEquals(AdSlotScheduleEvaluator.BLOCK_FREQUENCY, evaluator.blockReason(hourly))
            // Dayparts and flight dates.
            fun dayparts(vararg d: String) = AdSlotPayload("slot-d", "z", "ac", schedule = AdSlotSchedule(enabled = true, dayparts = d.toList()))
            assertNull(evaluator.blockReason(dayparts("Morning", "evening")))
            assertEquals(AdSlotScheduleEvaluator.BLOCK_SCHEDULE, evaluator.blockReason(dayparts("afternoon")))
            val past = AdSlotPayload("slot-f", "z", "ac", start_date = "2020-01-01", end_date = "2020-01-31T00:00:00Z")
            assertEquals(AdSlotScheduleEvaluator.BLOCK_SCHEDULE, evaluator.blockReason(past))
            assertNull(evaluator.blockReason(past.copy(end_date = "2099-12-31")))
        }
        // West of UTC a flight's last day is still played on that day.
        val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"))
        atLocal((utc.get(Calendar.HOUR_OF_DAY) + 19) % 24, utc.get(Calendar.MINUTE)) {
            val today = "%tF".format(Calendar.getInstance())
            val evaluator = AdSlotScheduleEvaluator(TimePlanner(), AdSlotPlayCounterStore(RuntimeEnvironment.getApplication()))
            assertNull(evaluator.blockReason(AdSlotPayload("slot-w", "z", "ac", start_date = today, end_date = today)))
        }
    }

    @Test
    fun workingHoursRebootAndBrightness() {
        // 2024-06-02 is a Sunday; [dow] counts from it.
        fun at(dow: Int, h: Int, m: Int) = Calendar.getInstance().apply { set(2024, Calendar.JUNE, 2 + dow, h, m, 0); set(Calendar.MILLISECOND, 0) }
        fun slot(days: String, from: String, to: String) = ScheduleSlot(JsonPrimitive(days), from, to)
        val weekdays = WorkingSchedule("custom", listOf(slot("0111110", "09:00", "24:00")), OffHours("message", " Back soon "))
        assertEquals(WorkingHours.State.Open, WorkingHours.evaluate(weekdays, at(1, 23, 59)))
        assertEquals(WorkingHours.State.Closed(WorkingHours.Mode.MESSAGE, "Back soon", null, at(1, 9, 0).timeInMillis),
            WorkingHours.evaluate(weekdays, at(1, 8, 59)))
        assertEquals(at(8, 9, 0).timeInMillis, (WorkingHours.evaluate(weekdays, at(6, 12, 0)) as WorkingHours.State.Closed).opensAt)
        val night = WorkingSchedule("custom", listOf(slot("0100000", "20:00", "07:00")), OffHours("display_off"))
        assertEquals(WorkingHours.State.Open, WorkingHours.evaluate(night, at(2, 6, 59)))
        assertEquals(WorkingHours.Mode.DISPLAY_OFF, (WorkingHours.evaluate(night, at(2, 7, 0)) as WorkingHours.State.Closed).mode)
        assertTrue(WorkingHours.evaluate(night, at(1, 6, 59)) is WorkingHours.State.Closed)
        assertEquals(WorkingHours.Mode.BLACK_SCREEN,
            (WorkingHours.evaluate(night.copy(off_hours = OffHours("content", content = OffHoursContent("x"))), at(1, 12, 0)) as WorkingHours.State.Closed).mode)
        assertEquals(WorkingHours.State.Open, WorkingHours.evaluate(night.copy(off_hours = OffHours("continue")), at(1, 12, 0)))
        assertEquals(WorkingHours.State.Open, WorkingHours.evaluate(night.copy(schedule = listOf(slot("01x0000", "20:00", "07:00"))), at(1, 12, 0)))

        assertTrue(RebootSchedule.isDue(Reboot("daily", "03:30"), at(3, 3, 30)))
        assertFalse(RebootSchedule.isDue(Reboot("daily", "03:30"), at(3, 3, 31)))
        assertTrue(RebootSchedule.isDue(Reboot(" Monday ", "00:00"), at(1, 0, 0)))
        assertFalse(RebootSchedule.isDue(Reboot("monday", "00:00"), at(2, 0, 0)))
        assertFalse(RebootSchedule.isDue(Reboot("none", "00:00"), at(1, 0, 0)))

        val scheduled = Setting(brightness = Brightness(80, "schedule", 5, listOf(BrightnessSlot("20:00", "24:00", 130), BrightnessSlot("00:00", "24:00", 40))))
        assertEquals(100, PlayerConfigRuntime.brightnessFor(scheduled, at(1, 23, 59)))
        assertEquals(40, PlayerConfigRuntime.brightnessFor(scheduled, at(1, 19, 59)))
        assertEquals(80, PlayerConfigRuntime.brightnessFor(Setting(brightness = Brightness(80, "schedule", 5, emptyList())), at(1, 12, 0)))
        assertNull(PlayerConfigRuntime.brightnessTimeoutTarget(scheduled, WorkingHours.State.Open))
        val steady = Setting(brightness = Brightness(60, "steady", 5))
        assertEquals(60, PlayerConfigRuntime.brightnessTimeoutTarget(steady, WorkingHours.State.Open))
        assertNull(PlayerConfigRuntime.brightnessTimeoutTarget(steady, WorkingHours.State.Closed(WorkingHours.Mode.DISPLAY_OFF, null, null, null)))
        assertNull(PlayerConfigRuntime.brightnessTimeoutTarget(steady.copy(brightness = Brightness(60, "steady", 0)), WorkingHours.State.Open))
    }

    @Test
    fun registeringACampaignNotOpenYetStartsTheValidityLoop() = atLocal(12, 0) {
        val scheduler = CampaignScheduler(RestrictionEngine(), TimePlanner())
        val later = Gson().fromJson(Fixtures.campaign("c-later", period("13:00", "14:00")), Campaign::class.java)
        scheduler.registerCampaign(later)
        assertFalse(scheduler.isCampaignCurrentlyValid("c-later"))
        scheduler.stopMonitoring()
        assertTrue(ShadowLog.getLogsForTag("CampaignScheduler").any { it.msg == "Stopping campaign monitoring" })
        scheduler.cleanup()
    }
}
