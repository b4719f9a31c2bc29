package com.brivatix.ai.pop

import com.brivatix.ai.TestHost
import com.brivatix.ai.adslot.model.AdSlotItem
import com.brivatix.ai.adslot.model.AdSlotPayload
import com.brivatix.ai.adslot.playback.ResolvedAdPlay
import com.brivatix.ai.adslot.pop.ProofOfPlayOutbox
import com.brivatix.ai.adslot.pop.ProofOfPlayRepository
import com.brivatix.ai.adslot.pop.ProofOfPlayRequest
import com.brivatix.ai.adslot.pop.ProofOfPlayStore
import com.brivatix.ai.adslot.pop.SendOutcome
import com.brivatix.ai.adslot.schedule.AdSlotPlayCounterStore
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.pop.ContentPlayTracker
import com.brivatix.ai.data.pop.ContentPopQueue
import com.brivatix.ai.data.pop.ContentProofOfPlayPublisher
import com.brivatix.ai.data.pop.PendingContentPlay
import com.brivatix.ai.data.pop.PlayRecord
import com.brivatix.ai.data.pop.PopDeliveryPolicy
import com.brivatix.ai.data.pop.PopKeyStore
import com.brivatix.ai.data.pop.PopRestOutcome
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.domain.model.common.MediaItem
import com.brivatix.ai.pop.PopJobsTest.Companion.KEY
import com.brivatix.ai.pop.PopJobsTest.Companion.quiet
import com.brivatix.ai.pop.PopJobsTest.Companion.round
import com.google.gson.Gson
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The rules proof of play rests on, through the classes the player calls (ZoneFragment records,
 * the publisher's round delivers) against the back-end stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class PopRulesTest {
    private val ctx = RuntimeEnvironment.getApplication()
    private val prefs = SharedPrefsHelper(ctx)

    private fun waitFor(ms: Long, cond: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) { if (cond()) return true; Thread.sleep(50) }
        return cond()
    }

    private fun player(code: String) {
        TestHost.fresh()
        prefs.putString(SharedPrefsHelper.PREF_DEVICE_CODE, code)
    }

    private val made = mutableListOf<Any>()

    @After fun tearDown() = made.forEach { quiet(it) }

    private fun publisher(keys: PopKeyStore = PopKeyStore(ctx)) =
        ContentProofOfPlayPublisher(ctx, MqttClientHelper(ctx), prefs, keys).also { made += it }

    private fun repository() = ProofOfPlayRepository(ctx, AdSlotPlayCounterStore(ctx), prefs).also { made += it }

    private fun tracker(item: String, type: String = "text") =
        ContentPlayTracker(MediaItem(mediaType = type, mediaUrl = "", id = "m-$item", item_id = item), campaignId = "c-rule", zoneId = 1)

    private fun adPlay(seconds: Int = 10) = ResolvedAdPlay(
        originalMediaId = "m-ad", zoneId = 1, zoneName = "Zone 1", layoutCampaignId = "c-rule", daypart = "morning",
        slot = AdSlotPayload("slot-r", "adzone-r", "adc-r", items = listOf(AdSlotItem("adi-r", content_id = "ad-content"))),
        resolvedMedia = MediaItem(mediaType = "image/png", mediaUrl = "http://host/media/ad.png?v=2", id = "m-ad"),
        durationSeconds = seconds,
    )

    private fun bodies(route: String) = TestHost.backend.received(route).map { JSONObject(it.body) }

    @Test
    fun refusedPlaysAreDroppedOthersKept() {
        player("POPDROP")
        val repo = repository()
        // ad: 422 is one of the codes the outbox drops
        TestHost.answer("player/ad-campaign-proof-of-play.status", "422")
        repo.recordCompletedPlay(adPlay())
        assertTrue(waitFor(5_000) { TestHost.backend.received("player/ad-campaign-proof-of-play").size == 1 })
        assertTrue(waitFor(2_000) { repo.getPendingRequests().isEmpty() })
        // ...401 is not: the play stays in the outbox
        TestHost.answer("player/ad-campaign-proof-of-play.status", "401")
        repo.recordFailedPlay(adPlay(), "no_renderer")
        assertTrue(waitFor(5_000) { TestHost.backend.received("player/ad-campaign-proof-of-play").size == 2 })
        assertTrue(waitFor(2_000) { repo.getPendingRequests().size == 1 })
        // content: a 400 without per-entry results drops the batch; the next round has nothing to send
        TestHost.answer("player/content-proof-of-play.status", "400")
        val pub = publisher()
        pub.reportCompletedPlay(tracker("content-a"))
        assertEquals(120_000L, pub.round())
        assertEquals(120_000L, pub.round())
        assertEquals(1, TestHost.backend.received("player/content-proof-of-play").size)
    }

    @Test
    fun adReportsCarryTheirPlay() {
        player("POPAD")
        val repo = repository()
        repo.recordCompletedPlay(adPlay())
        repo.recordPartialPlay(adPlay(), 4_500)
        repo.recordFailedPlay(adPlay(), "playback_interrupted", 3)
        assertTrue(waitFor(5_000) { bodies("player/ad-campaign-proof-of-play").size == 3 })
        val byStatus = bodies("player/ad-campaign-proof-of-play").associateBy { it.getString("status") }
        byStatus.getValue("completed").let {
            assertEquals("POPAD", it.getString("player_code"))
            assertEquals(100, it.getInt("completion_percent"))
            assertEquals(10, it.getInt("duration_seconds"))
            assertEquals("ad.png", it.getString("creative_name"))
            assertEquals("adi-r", it.getString("ad_campaign_item_id"))
            assertEquals("c-rule", it.getString("campaign_id"))
        }
        byStatus.getValue("partial").let { assertEquals(4, it.getInt("duration_seconds")); assertEquals(45, it.getInt("completion_percent")) }
        byStatus.getValue("failed").let {
            assertEquals(0, it.getInt("completion_percent")); assertEquals(3, it.getInt("duration_seconds"))
            assertEquals("playback_interrupted", it.getString("error_message"))
        }
        // without a player code nothing is queued or sent
        prefs.putString(SharedPrefsHelper.PREF_DEVICE_CODE, "")
        repo.recordCompletedPlay(adPlay())
        Thread.sleep(500)
        assertEquals(3, bodies("player/ad-campaign-proof-of-play").size)
    }

    @Test
    fun playsFoldPerContentDayStatusAndReason() {
        val q = ContentPopQueue()
        var n = 0
        val id = { "e${n++}" }
        val t = 1_780_000_000_000L // 2026-05-28 UTC, mid-day
        q.record(PlayRecord("a", t, 10, "completed", "scheduled", campaignId = "c1"), id)
        q.record(PlayRecord("a", t + 5_000, 5, "completed", " Scheduled ", userTouched = true), id)
        q.record(PlayRecord("a", t - 5_000, -3, "completed", "scheduled", campaignId = "c2"), id)
        q.record(PlayRecord("a", t, 4, "completed", "touch"), id)
        q.record(PlayRecord("a", t, 4, "partial", "scheduled"), id)
        q.record(PlayRecord("a", t + 86_400_000, 4, "completed", "scheduled"), id)
        q.record(PlayRecord("b", t, 4, "completed", "scheduled"), id)
        val s = q.snapshot()
        assertEquals(5, s.size)
        s[0].let {
            assertEquals(3, it.playCount); assertEquals(15, it.playbackTime); assertEquals(t + 5_000, it.lastPlayedAtMs)
            assertTrue(it.userTouched); assertEquals("c2", it.campaignId); assertEquals("e0", it.clientEventId)
        }
        assertEquals("interactivity", s[1].playbackReason)
        // sealed entries (taken for a batch, oldest first) fold no more plays
        assertEquals(listOf("e1", "e2"), q.takeBatch(2).map { it.clientEventId })
        assertEquals(5, q.takeBatch(10).size)
        q.record(PlayRecord("a", t, 1, "completed", "scheduled"), id)
        assertEquals(6, q.size)
        assertEquals(1, q.snapshot().last().playCount)
        assertEquals(3, q.snapshot().first().playCount)
        // a re-offer over MQTT waits 15 min; an entry only offered over MQTT goes after 24 h
        val batch = q.takeBatch(10)
        q.markMqttSent(setOf("e0"), t)
        assertEquals(batch.size - 1, q.dueForMqtt(batch, t + 60_000).size)
        assertEquals(batch.size, q.dueForMqtt(batch, t + ContentPopQueue.MQTT_RESEND_MS).size)
        assertEquals(1, q.prune(t + ContentPopQueue.MQTT_ONLY_RETENTION_MS))
    }

    @Test
    fun roundsSendBatchesOf200UpToTenARound() {
        player("POPBATCH")
        TestHost.answer("player/pop-key.json", """{"key":"$KEY"}""")
        val now = System.currentTimeMillis()
        val seeded = (0 until 2050).map {
            PendingContentPlay("c$it", ContentPopQueue.utcDay(now - it), "completed", "scheduled", 1, 5, now - it, "id$it")
        }
        prefs.putString("pop.pending.v2", Gson().toJson(seeded.toTypedArray()))
        // an entry of the older store joins the queue once
        val legacyAt = ContentPopQueue.isoUtc(now - 60_000).replace(Regex("\\.\\d{3}Z$"), "Z")
        prefs.putString("pop.pending.reports", """[{"content_id":"legacy","play_count":3,"played_at":"$legacyAt","playback_time":9,"client_event_id":"old-1"}]""")
        val pub = publisher()
        pub.round()
        val sizes = bodies("player/content-proof-of-play").map { JSONArray(it.getString("contents_json")).length() }
        assertEquals(List(10) { 200 }, sizes)
        // oldest plays first
        JSONArray(bodies("player/content-proof-of-play").first().getString("contents_json")).getJSONObject(0).let {
            assertEquals("old-1", it.getString("client_event_id"))
            assertEquals(legacyAt.replace("Z", ".000Z"), it.getString("played_at"))
            assertEquals(3, it.getInt("play_count"))
            assertEquals("completed", it.getString("status"))
        }
        assertEquals("", prefs.getString("pop.pending.reports"))
        assertEquals("id2049", JSONArray(bodies("player/content-proof-of-play").first().getString("contents_json")).getJSONObject(1).getString("client_event_id"))
        pub.round()
        assertEquals(51, JSONArray(bodies("player/content-proof-of-play").last().getString("contents_json")).length())
        // ad slots and items without an item_id are not content plays
        pub.reportCompletedPlay(tracker("ad-x", "ad_slot"))
        pub.reportCompletedPlay(ContentPlayTracker(MediaItem(mediaType = "text", mediaUrl = "", id = "m-none")))
        pub.round()
        assertEquals(11, TestHost.backend.received("player/content-proof-of-play").size)
    }

    @Test
    fun batchesAreSignedWithTheFetchedKey() {
        player("POPSIGN")
        // no key to be had: the body goes unsigned, and the key is not asked for again at once
        TestHost.answer("player/pop-key.status", "500")
        val pub = publisher()
        pub.reportCompletedPlay(tracker("content-s"))
        pub.round()
        val unsigned = bodies("player/content-proof-of-play").single()
        assertFalse(unsigned.has("signature"))
        assertEquals("content-s", unsigned.getJSONArray("contents").getJSONObject(0).getString("content_id"))
        pub.reportCompletedPlay(tracker("content-s"))
        pub.round()
        assertEquals(1, TestHost.backend.received("player/pop-key").size)
        // with a key: HMAC-SHA256 over "ts.player.contents_json", the signed text sent verbatim
        player("POPSIGN2")
        TestHost.answer("player/pop-key.json", """{"key":"${KEY.uppercase()}"}""")
        val keys = PopKeyStore(ctx)
        val pub2 = publisher(keys)
        pub2.reportPartialPlay(tracker("content-t"))
        pub2.round()
        val signed = bodies("player/content-proof-of-play").single()
        val message = "${signed.getLong("ts")}.POPSIGN2.${signed.getString("contents_json")}"
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(KEY.chunked(2).map { it.toInt(16).toByte() }.toByteArray(), "HmacSHA256")) }
        assertEquals(mac.doFinal(message.toByteArray()).joinToString("") { "%02x".format(it) }, signed.getString("signature"))
        assertFalse(signed.has("contents"))
        assertEquals("partial", JSONArray(signed.getString("contents_json")).getJSONObject(0).getString("status"))
        assertEquals(JSONObject("""{"player_code":"POPSIGN2"}""").toString(), TestHost.backend.received("player/pop-key").single().body)
        // the key is bound to its player code
        assertNull(keys.storedKey("OTHER"))
        // a 401 keeps the batch and makes the next round fetch the key again
        TestHost.answer("player/content-proof-of-play.status", "401")
        pub2.reportCompletedPlay(tracker("content-t"))
        assertEquals(30_000L, pub2.round())
        TestHost.answer("player/content-proof-of-play.status", "200")
        assertEquals(120_000L, pub2.round())
        assertEquals(2, TestHost.backend.received("player/pop-key").size)
        assertEquals("content-t", JSONArray(bodies("player/content-proof-of-play").last().getString("contents_json")).getJSONObject(0).getString("content_id"))
    }

    @Test
    fun failedSendsBackOffAndRetry() {
        // the shared back-off: 30 s doubling to 15 min
        assertEquals(listOf(0L, 30_000L, 60_000L, 480_000L, 900_000L, 900_000L),
            listOf(0, 1, 2, 5, 6, 40).map { PopDeliveryPolicy.backoffMs(it) })
        // ad outbox: the codes it drops, the rest retried; the drain stops at the first retry, in order
        assertEquals(listOf(400, 404, 409, 410, 413, 422), (100..599).filter { ProofOfPlayOutbox.classify(it) == SendOutcome.DROP })
        assertEquals(SendOutcome.SENT, ProofOfPlayOutbox.classify(204))
        assertEquals(SendOutcome.RETRY, ProofOfPlayOutbox.classify(null))
        var stored = listOf<ProofOfPlayRequest>()
        val outbox = ProofOfPlayOutbox(object : ProofOfPlayStore {
            override fun load() = stored
            override fun save(requests: List<ProofOfPlayRequest>) { stored = requests }
        }, maxPending = 3)
        fun req(id: String) = ProofOfPlayRequest("P", "a", "c", "i", "ct", "s", "z", 1, "Zone 1", "x", "u", "t", "completed", 1, 100, "now", null, id)
        runBlocking {
            listOf("r1", "r2", "r3", "r4").forEach { outbox.enqueue(req(it)) }
            assertEquals(listOf("r2", "r3", "r4"), stored.map { it.client_event_id })
            val tried = mutableListOf<String>()
            val left = outbox.drain { tried += it.client_event_id!!; if (it.client_event_id == "r3") SendOutcome.RETRY else SendOutcome.DROP }
            assertEquals(listOf("r2", "r3"), tried)
            assertEquals(2, left)
            assertEquals(listOf("r3", "r4"), stored.map { it.client_event_id })
        }
        // content: per-entry results say which entries are done; a permanent error counts as done
        val ids = listOf("x", "y", "z")
        assertEquals(PopRestOutcome.Processed(setOf("x", "z"), setOf("y")),
            PopDeliveryPolicy.classify(200, """{"results":[{},{"error":"timeout"},{"error":"Content not found"}]}""", ids))
        assertEquals(PopRestOutcome.Processed(ids.toSet(), emptySet()), PopDeliveryPolicy.classify(200, """{"results":[{}]}""", ids))
        assertEquals(PopRestOutcome.Drop, PopDeliveryPolicy.classify(400, "{}", ids))
        assertEquals(PopRestOutcome.Retry, PopDeliveryPolicy.classify(503, null, ids))
        // content rounds: each failed round backs off further, a delivered one goes back to every 2 min
        player("POPBACKOFF")
        TestHost.answer("player/content-proof-of-play.status", "503")
        val pub = publisher()
        pub.reportCompletedPlay(tracker("content-b"))
        assertEquals(listOf(30_000L, 60_000L, 120_000L), listOf(pub.round(), pub.round(), pub.round()))
        TestHost.answer("player/content-proof-of-play.status", "200")
        assertEquals(120_000L, pub.round())
        assertEquals(4, TestHost.backend.received("player/content-proof-of-play").size)
    }
}
