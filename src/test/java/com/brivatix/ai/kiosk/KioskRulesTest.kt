package com.brivatix.ai.kiosk

import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.kiosk.KioskBreakPolicy
import com.brivatix.ai.data.kiosk.KioskCampaignManager
import com.brivatix.ai.data.kiosk.KioskInterrupt
import com.brivatix.ai.data.kiosk.KioskMessage
import com.brivatix.ai.data.kiosk.KioskPageState
import com.brivatix.ai.data.kiosk.KioskScheduleResolver
import com.brivatix.ai.data.kiosk.KioskScheduleSet
import com.brivatix.ai.data.kiosk.KioskSwapDecision.APPLY
import com.brivatix.ai.data.kiosk.KioskSwapDecision.REQUEST_END
import com.brivatix.ai.data.kiosk.KioskSwapDecision.WAIT
import com.brivatix.ai.data.kiosk.KioskSwapPolicy
import com.brivatix.ai.data.kiosk.KioskWall
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.utils.LogQueueManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The schedule, swap and break rules the kiosk jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class KioskRulesTest {

    private fun entry(id: String, published: String, schedule: String = "null", source: String = "player") =
        """{"campaign_id":"$id","name":"$id","version_id":"v-$id","version_no":1,"published_at":"$published",
            "url":"${TestHost.backend.url}kiosk/v-$id.json","schedule":$schedule,"source":"$source"}"""

    private fun schedule(vararg entries: String) =
        KioskMessage.parse("""{"action":"kiosk_schedule","data":{"campaigns":[${entries.joinToString(",")}]}}""", "https://app.example")!!.schedule

    /** Friday 2025-01-03 at [hh]:[mm], plus [days]. */
    private fun friday(hh: Int, mm: Int, days: Long = 0) = KioskWall(KioskWall.epochDayOf(2025, 1, 3) + days, hh * 60 + mm)

    @Test
    fun scheduleRulesPickTheWinner() {
        val nightFri = """{"startTime":"22:00","endTime":"06:00","days":[5]}"""
        val office = """{"startTime":"09:00","endTime":"17:00"}"""
        val set = schedule(
            entry("group-new", "2025-06-01T00:00:00Z", source = "group"),
            entry("player-old", "2025-01-01T00:00:00Z", office),
            entry("player-new", "2025-02-01T00:00:00Z", office),
            entry("night", "2025-03-01T00:00:00Z", nightFri),
            entry("night", "2025-04-01T00:00:00Z"), // same campaign again: the first one counts
        )
        assertEquals(4, set.entries.size)
        val winner = { wall: KioskWall -> KioskScheduleResolver.activeAt(wall, set.entries)?.payload?.campaignId }
        // A player campaign beats a group one; between two player campaigns the later published wins.
        assertEquals("player-new", winner(friday(9, 0)))
        assertEquals("player-new", winner(friday(16, 59)))
        // The end minute is outside the window; the group campaign fills the gaps.
        assertEquals("group-new", winner(friday(17, 0)))
        // An overnight window belongs to the day it starts on: Friday night runs into Saturday morning.
        assertEquals("night", winner(friday(23, 0)))
        assertEquals("night", winner(friday(5, 59, days = 1)))
        assertEquals("group-new", winner(friday(6, 0, days = 1)))
        assertEquals("group-new", winner(friday(2, 0)))
        assertEquals("group-new", winner(friday(23, 0, days = 1)))
        // The next change from Friday afternoon is the end of office hours.
        assertEquals(friday(17, 0), KioskScheduleResolver.nextChange(friday(12, 0), set.entries))
    }

    @Test
    fun swapAndBreakPolicies() {
        // Outside a customer session a swap goes at once; in one it waits, asks the page to end
        // the session after 15 minutes, and is forced 60 s after that request.
        assertEquals(APPLY, KioskSwapPolicy.decide(KioskPageState.IDLE, 0, 1, null))
        assertEquals(APPLY, KioskSwapPolicy.decide(KioskPageState.NONE, 0, 1, null))
        assertEquals(WAIT, KioskSwapPolicy.decide(KioskPageState.SESSION, 0, 15 * 60_000L - 1, null))
        assertEquals(REQUEST_END, KioskSwapPolicy.decide(KioskPageState.SESSION, 0, 15 * 60_000L, null))
        assertEquals(WAIT, KioskSwapPolicy.decide(KioskPageState.SESSION, 0, 15 * 60_000L + 59_999, 15 * 60_000L))
        assertEquals(APPLY, KioskSwapPolicy.decide(KioskPageState.SESSION, 0, 16 * 60_000L, 15 * 60_000L))

        // A break starts only while no session runs, and once running it lasts to its end.
        val b = KioskInterrupt("b1", null, 1_000, 5_000)
        val set = KioskScheduleSet(null, emptyList(), interrupts = listOf(b))
        assertEquals(b, KioskBreakPolicy.next(null, set, breakEnabled = true, sessionActive = false, now = 1_000))
        assertNull(KioskBreakPolicy.next(null, set, breakEnabled = true, sessionActive = true, now = 1_000))
        assertNull(KioskBreakPolicy.next(null, set, breakEnabled = false, sessionActive = false, now = 1_000))
        assertEquals(b, KioskBreakPolicy.next(b, KioskScheduleSet.EMPTY, breakEnabled = false, sessionActive = true, now = 4_999))
        assertNull(KioskBreakPolicy.next(b, set, breakEnabled = true, sessionActive = false, now = 5_000))
        // A break asked for a longer time is cut to a quarter hour.
        val long = KioskInterrupt.fromJson(org.json.JSONObject("""{"id":"x","starts_at":"2025-01-03T12:00:00Z","ends_at":"2025-01-03T13:00:00+00:00"}"""))!!
        assertEquals(15 * 60_000L, long.endsAt - long.startsAt)
    }

    @Test
    fun managerHoldsSwapsForSessionsAndResumesFromItsCache() {
        TestHost.fresh()
        System.setProperty("brivatix.kiosk.url", TestHost.backend.url)
        listOf("a", "b", "c").forEach { TestHost.answer("kiosk/v-$it.json", """{"version_id":"v-$it","document":{"schemaVersion":1}}""") }
        val runner = AppRunner()
        val app = RuntimeEnvironment.getApplication()
        val manager = KioskCampaignManager(app, LogQueueManager())
        var endRequests = 0
        manager.addListener(object : KioskCampaignManager.Listener {
            override fun onEndSessionRequested() { endRequests++ }
        })
        val publish = { id: String -> """{"action":"publish_kiosk_campaign","data":${entry(id, "2025-01-01T00:00:00Z")}}""" }
        manager.start("KSK9R1")

        manager.handleMessage(publish("a"))
        assertTrue(runner.until(5_000) { manager.active?.campaignId == "a" })
        manager.onPageState(KioskPageState.SESSION)

        // B is due while a customer is in a session on A: A stays.
        manager.handleMessage(publish("b"))
        assertTrue(runner.until(5_000) { TestHost.backend.received("kiosk/v-b.json").isNotEmpty() })
        runner.run(6_000)
        assertEquals("a", manager.active?.campaignId)
        assertEquals(0, endRequests)
        // The session ends: B goes on screen and the runtime hears A went idle.
        manager.onPageState(KioskPageState.IDLE)
        assertEquals("b", manager.active?.campaignId)
        assertTrue(runner.until(3_000) { TestHost.backend.received("kiosk-runtime/v-a/status").isNotEmpty() })
        assertEquals("""{"state":"idle","sessionActive":false}""", TestHost.backend.received("kiosk-runtime/v-a/status")[0].body)

        // An approval asked here is held back during a session and offered once it ends.
        manager.onPageState(KioskPageState.SESSION)
        manager.handleMessage("""{"action":"kiosk_schedule","data":{"campaigns":[${entry("b", "2025-01-01T00:00:00Z")}],
            "approvals":[{"request_id":"rc","campaign_id":"c","name":"C","version_id":"v-c"}]}}""")
        assertNull(manager.approvalPrompt)
        manager.onPageState(KioskPageState.IDLE)
        val approval = manager.approvalPrompt
        assertNotNull(approval)
        var sent: Any? = null
        manager.decideApproval(approval!!, true) { sent = it }
        assertTrue(runner.until(5_000) { sent != null })
        assertEquals("SENT", sent.toString())
        assertNull(manager.approvalPrompt)

        // The approved campaign arrives while a new session runs: it switches at once and the page is asked to end it.
        manager.onPageState(KioskPageState.SESSION)
        manager.handleMessage(publish("c"))
        assertTrue(runner.until(8_000) { manager.active?.campaignId == "c" })
        assertEquals(1, endRequests)

        // A restart resumes the cached schedule and document without fetching it again, with the
        // code the player stored: its status calls go out under that code.
        SharedPrefsHelper(app).putString(SharedPrefsHelper.PREF_DEVICE_CODE, "KSK9R1")
        val fetched = TestHost.backend.received("kiosk/v-c.json").size
        val statuses = TestHost.backend.received("kiosk-runtime/v-c/status").size
        val restarted = KioskCampaignManager(app, LogQueueManager())
        restarted.restore()
        assertTrue(runner.until(3_000) { restarted.active?.campaignId == "c" })
        assertEquals(fetched, TestHost.backend.received("kiosk/v-c.json").size)
        restarted.onPageLoadFailed(null)
        assertTrue(runner.until(3_000) { TestHost.backend.received("kiosk-runtime/v-c/status").size == statuses + 1 })
    }
}
