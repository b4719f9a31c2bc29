package com.brivatix.ai.pop

import android.os.SystemClock
import android.view.MotionEvent
import androidx.fragment.app.FragmentActivity
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.pop.ContentProofOfPlayPublisher
import com.brivatix.ai.data.pop.PopSigning
import com.brivatix.ai.ui.fragments.zone.ZoneFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.FetchingDownloadManager
import java.io.File
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn

/**
 * The jobs of proof of play and playback reports, with the app started as Android starts it and a
 * campaign sent through the broker as the back end sends it: a text loop (content items) with an
 * ad slot whose creative the player downloads from the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class PopJobsTest {
    private val runner = AppRunner()

    @After fun tearDown() {
        zone()?.let { quiet(it.contentProofOfPlayPublisher); quiet(it.proofOfPlayRepository) }
        runner.stop()
    }

    /** Starts a paired player [code] on a fresh back end and sends it the campaign. */
    private fun playCampaign(code: String, root: File = TestHost.fresh()): MutableList<Pair<String, String>> {
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
        TestHost.answer("player/pop-key.json", """{"key":"$KEY"}""")
        File(root, "media").mkdirs()
        File(javaClass.getResource("/demo/pop/backend/media/ad1.png")!!.toURI()).copyTo(File(root, "media/ad1.png"))
        val heard = TestHost.listen(code)
        runner.launch()
        // connected and subscribed: its state went out on its topic
        assertTrue(runner.screen(), runner.until(30_000) { actions(heard, "player_state").isNotEmpty() })
        val campaign = javaClass.getResource("/demo/pop/campaign.json")!!.readText()
            .replace("http://127.0.0.1:18606/", TestHost.backend.url)
        TestHost.send(code, campaign)
        return heard
    }

    private fun zone(): ZoneFragment? = (runner.front as? FragmentActivity)?.supportFragmentManager?.fragments
        ?.flatMap { listOf(it) + it.childFragmentManager.fragments }?.filterIsInstance<ZoneFragment>()?.firstOrNull()

    private fun actions(heard: List<Pair<String, String>>, action: String) =
        heard.map { JSONObject(it.second) }.filter { it.optString("action") == action }

    @Test
    fun campaignPlayReachesBackEndAndBroker() {
        val heard = playCampaign("POPJOB1")
        // ad proof of play: the slot's plays reach the back end, with the player code
        assertTrue(runner.screen(), runner.until(25_000) { TestHost.backend.received("player/ad-campaign-proof-of-play").isNotEmpty() })
        val ad = JSONObject(TestHost.backend.received("player/ad-campaign-proof-of-play").first().body)
        assertEquals("POPJOB1", ad.getString("player_code"))
        assertEquals("slot-1", ad.getString("slot_timeline_id"))
        assertEquals("c-pop", ad.getString("campaign_id"))
        assertEquals("completed", ad.getString("status"))
        // a touch while an item plays marks that play as touched
        val t = SystemClock.uptimeMillis()
        runner.front!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        runner.run(2_500)
        // content proof of play: one round of the publisher sends the folded plays, signed
        val publisher = zone()!!.contentProofOfPlayPublisher
        publisher.round()
        val sent = TestHost.backend.received("player/content-proof-of-play")
        assertEquals(1, sent.size)
        val body = JSONObject(sent.single().body)
        assertEquals("POPJOB1", body.getString("player_code"))
        val contents = body.getString("contents_json")
        assertEquals(PopSigning.sign(KEY, body.getLong("ts"), "POPJOB1", contents), body.getString("signature"))
        val plays = JSONArray(contents).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        assertTrue(contents, plays.any { it.getString("content_id") == "content-welcome" && it.getString("campaign_id") == "c-pop" })
        assertTrue(contents, plays.none { it.getString("content_id").startsWith("ad") })
        assertTrue(contents, plays.any { it.optBoolean("user_touched") })
        assertEquals(1, TestHost.backend.received("player/pop-key").size)
        // now playing and the playing line went out on the player's topic
        val nowPlaying = actions(heard, "now_playing").map { it.getJSONObject("data") }
        assertTrue(heard.toString(), nowPlaying.any { it.getString("key") == "c-pop" && it.optInt("child_index", -1) >= 0 })
        assertTrue(heard.toString(), actions(heard, "player_logs").any { it.getString("log").startsWith("Playing campaign: Lobby loop") })
        // the content sync is recorded and acknowledged
        assertTrue(heard.toString(), actions(heard, "content_synced").any { it.getString("status") == "ok" && it.getString("sync_id") == "sync-pop-1" })
        assertTrue(heard.toString(), heard.any { it.second.contains("\"content_sync_status\":\"complete\"") })
    }

    @Test
    fun backEndDownKeepsPlaysUntilItReturns() {
        val root = TestHost.fresh()
        val down = listOf("player/ad-campaign-proof-of-play", "player/content-proof-of-play")
            .map { File(root, "$it.status").apply { parentFile.mkdirs(); writeText("503") } }
        val heard = playCampaign("POPJOB2", root)
        assertTrue(runner.screen(), runner.until(25_000) { zone()?.proofOfPlayRepository?.getPendingRequests()?.isNotEmpty() == true })
        val waiting = zone()!!.proofOfPlayRepository.getPendingRequests().map { it.client_event_id }
        runner.run(1_000)
        // content: REST fails, so the batch goes out over MQTT as well and stays queued (30 s back-off)
        val publisher = zone()!!.contentProofOfPlayPublisher
        assertEquals(30_000L, publisher.round())
        assertTrue(runner.until(3_000) { actions(heard, "content_proof_of_play").isNotEmpty() })
        val fallback = actions(heard, "content_proof_of_play").single()
        assertEquals(PopSigning.sign(KEY, fallback.getLong("ts"), "POPJOB2", fallback.getString("contents_json")), fallback.getString("signature"))
        val fallbackIds = eventIds(fallback.getString("contents_json"))
        // the back end returns: the next ad play sends what waited, in order, and the next round the content plays
        down.forEach { it.delete() }
        assertTrue(runner.until(15_000) { zone()?.proofOfPlayRepository?.getPendingRequests()?.isEmpty() == true })
        val ads = TestHost.backend.received("player/ad-campaign-proof-of-play").map { JSONObject(it.body).getString("client_event_id") }
        waiting.forEach { id -> assertTrue(ads.toString(), ads.count { it == id } >= 2) }
        assertEquals(120_000L, publisher.round())
        val rest = TestHost.backend.received("player/content-proof-of-play").last()
        assertTrue(eventIds(JSONObject(rest.body).getString("contents_json")).containsAll(fallbackIds))
    }

    private fun eventIds(contents: String) = JSONArray(contents).let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("client_event_id") } }

    companion object {
        const val KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff"

        /** Ends the background work of a proof-of-play part, so it sends nothing into later tests' back ends. */
        fun quiet(part: Any) = (part.javaClass.getDeclaredField("scope").apply { isAccessible = true }.get(part) as CoroutineScope).cancel()

        /** One delivery round of the publisher, the one its loop runs every two minutes. */
        fun ContentProofOfPlayPublisher.round(): Long = runBlocking {
            val m = ContentProofOfPlayPublisher::class.java
                .getDeclaredMethod("publishPendingReports", Continuation::class.java).apply { isAccessible = true }
            suspendCoroutineUninterceptedOrReturn<Long> { c -> m.invoke(this@round, c) }
        }
    }
}
