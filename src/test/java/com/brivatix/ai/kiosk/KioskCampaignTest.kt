package com.brivatix.ai.kiosk

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.view.ViewGroup
import com.brivatix.ai.AppRunner
import com.brivatix.ai.R
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.kiosk.KioskCoverage
import com.brivatix.ai.ui.player.PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * The kiosk jobs as the app joins them: kiosk pushes on <code>/kiosk reach KioskCampaignManager
 * through the service, PlayerActivity's KioskSurface covers the screen with the page, the approval
 * prompt answers the back end, and failures fall back as the manager says.
 */
@RunWith(RobolectricTestRunner::class)
class KioskCampaignTest {
    private val runner = AppRunner()

    @After fun tearDown() = runner.stop()

    private fun docUrl(versionId: String) = "${TestHost.backend.url}kiosk/$versionId.json"

    private fun campaign(id: String, versionId: String, schedule: String = "null") =
        """{"campaign_id":"$id","name":"Kiosk $id","version_id":"$versionId","version_no":1,
            "published_at":"2025-01-01T00:00:00Z","url":"${docUrl(versionId)}","schedule":$schedule}"""

    /** A paired player [code] whose back end serves the kiosk documents [docs]; [kiosk], if any, is waiting on its kiosk topic. */
    private fun start(code: String, kiosk: String?, vararg docs: String) {
        TestHost.fresh()
        System.setProperty("brivatix.kiosk.url", TestHost.backend.url)
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
        docs.forEach { TestHost.answer("kiosk/$it.json", """{"version_id":"$it","document":{"schemaVersion":1}}""") }
        if (kiosk != null) TestHost.send("$code/kiosk", kiosk, retained = true)
        runner.launch()
    }

    private val activity get() = runner.front as? PlayerActivity
    private val layer get() = activity?.findViewById<FrameLayout>(R.id.kioskLayer)
    private val approvalLayer get() = activity?.findViewById<FrameLayout>(R.id.kioskApprovalLayer)
    private val page get() = layer?.takeIf { it.visibility == View.VISIBLE }?.getChildAt(0) as? WebView

    /** The page's state bridge, as page script calls it (no JS runs under Robolectric). */
    private fun pageSays(state: String) {
        val bridge = shadowOf(page!!).getJavascriptInterface("BrivaTixKiosk")
        bridge.javaClass.getDeclaredMethod("postMessage", String::class.java).apply { isAccessible = true }
            .invoke(bridge, """{"type":"kiosk-state","state":"$state"}""")
    }

    private fun pageUrlOf(versionId: String) = "runtime=" + URLEncoder.encode(docUrl(versionId), "UTF-8")

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> = out.also {
        if (v.visibility != View.VISIBLE) return@also
        if (v is TextView) out += v.text.toString()
        if (v is ViewGroup) for (i in 0 until v.childCount) texts(v.getChildAt(i), out)
    }

    private fun button(label: String): Button? = approvalLayer?.let { l ->
        val all = mutableListOf<View>()
        fun walk(v: View) { all += v; if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i)) }
        walk(l)
        all.filterIsInstance<Button>().firstOrNull { it.text == label }
    }

    @Test
    fun scheduledKioskCampaignCoversTheScreenAndReleasesItAfter() {
        val code = "KSK9A1"
        val online = TestHost.listen(code)
        start(code, null, "kv1")
        assertTrue(runner.until(20_000) { online.isNotEmpty() })
        runner.run(1_000)
        // A window of whole minutes in UTC: the one running now, or the next one when this minute is nearly over.
        val now = ZonedDateTime.now(ZoneOffset.UTC)
        val from = now.withSecond(0).withNano(0).plusMinutes(if (now.second > 55) 1 else 0)
        val hhmm = DateTimeFormatter.ofPattern("HH:mm")
        val schedule = """{"startTime":"${from.format(hhmm)}","endTime":"${from.plusMinutes(1).format(hhmm)}"}"""
        TestHost.send("$code/kiosk", """{"action":"kiosk_schedule","data":{"time_zone":"UTC","campaigns":[${campaign("c1", "kv1", schedule)}]}}""")

        assertTrue(runner.screen(), runner.until(15_000) { page != null })
        assertTrue(ZonedDateTime.now(ZoneOffset.UTC) >= from)
        assertTrue(shadowOf(page!!).lastLoadedUrl, shadowOf(page!!).lastLoadedUrl.endsWith(pageUrlOf("kv1")))
        assertTrue(KioskCoverage.covering)
        assertTrue(TestHost.backend.received("kiosk/kv1.json").isNotEmpty())
        pageSays("ready")

        // The window ends: signage comes back and the runtime hears the version went idle.
        assertTrue(runner.screen(), runner.until(80_000) { page == null && !KioskCoverage.covering })
        assertTrue(ZonedDateTime.now(ZoneOffset.UTC) >= from.plusMinutes(1))
        assertEquals(View.GONE, layer!!.visibility)
        assertTrue(runner.until(3_000) { TestHost.backend.received("kiosk-runtime/kv1/status").isNotEmpty() })
        val status = TestHost.backend.received("kiosk-runtime/kv1/status")
        assertTrue(status[0].body, status[0].body.contains("\"idle\""))
    }

    @Test
    fun newCampaignNeedingApprovalShowsThePromptAndTheAnswerReachesTheBackEnd() {
        val code = "KSK9B1"
        val approval = { id: String, name: String ->
            """{"request_id":"$id","campaign_id":"c-$id","name":"$name","version_id":"v-$id","version_no":2,
                "schedule":{"startTime":"09:00","endTime":"17:00","days":[1,2,3,4,5]},
                "replaces":[{"campaign_id":"c0","name":"Old lobby","schedule":null}],"url":"${docUrl("v-$id")}"}"""
        }
        start(code, """{"action":"kiosk_schedule","data":{"campaigns":[],"approvals":[${approval("r1", "Spring menu")},${approval("r2", "Summer menu")}]}}""")
        // The back end fails the first answer: the prompt stays and says so.
        TestHost.answer("kiosk-runtime/approvals/r1.status", "500")

        assertTrue(runner.screen(), runner.until(30_000) { button("Approve") != null })
        val card = texts(approvalLayer!!)
        assertTrue(card.toString(), card.containsAll(listOf("New kiosk campaign", "Spring menu", "Mon–Fri 09:00–17:00", "Old lobby · always")))
        button("Approve")!!.performClick()
        assertTrue(runner.screen(), runner.until(10_000) { "Could not send. Try again." in texts(approvalLayer!!) })
        assertEquals(2, TestHost.backend.received("kiosk-runtime/approvals/r1").size)

        // Approve again once the back end takes it; the next request replaces it, and Decline answers that one.
        java.io.File(TestHost.backend.root, "kiosk-runtime/approvals/r1.status").delete()
        button("Approve")!!.performClick()
        assertTrue(runner.screen(), runner.until(10_000) { "Summer menu" in texts(approvalLayer!!) })
        button("Decline")!!.performClick()
        assertTrue(runner.screen(), runner.until(10_000) { approvalLayer!!.visibility == View.GONE })
        val answers = TestHost.backend.requests.filter { it.path.startsWith("kiosk-runtime/approvals/") }.map { it.path to it.body }
        assertEquals(listOf(
            "kiosk-runtime/approvals/r1" to """{"decision":"approve"}""",
            "kiosk-runtime/approvals/r1" to """{"decision":"approve"}""",
            "kiosk-runtime/approvals/r1" to """{"decision":"approve"}""",
            "kiosk-runtime/approvals/r2" to """{"decision":"decline"}"""), answers)
    }

    @Test
    fun failedDocumentKeepsTheRunningVersionAndFailedPageFallsBackToSignage() {
        val code = "KSK9C1"
        start(code, """{"action":"publish_kiosk_campaign","data":${campaign("c1", "kc1")}}""", "kc1")
        assertTrue(runner.screen(), runner.until(30_000) { page != null })
        pageSays("ready")
        val v1Page = shadowOf(page!!).lastLoadedUrl
        assertTrue(v1Page, v1Page.endsWith(pageUrlOf("kc1")))

        // A new version whose document cannot be fetched: the running version stays on screen.
        TestHost.answer("kiosk/kc2.json.status", "404")
        TestHost.send("$code/kiosk", """{"action":"publish_kiosk_campaign","data":${campaign("c1", "kc2")}}""")
        assertTrue(runner.until(10_000) { TestHost.backend.received("kiosk/kc2.json").isNotEmpty() })
        runner.run(6_000)
        assertEquals(1, TestHost.backend.received("kiosk/kc2.json").size)
        assertEquals(v1Page, shadowOf(page!!).lastLoadedUrl)
        assertTrue(KioskCoverage.covering)

        // The page itself fails to load: reloaded twice, then signage comes back for a while.
        val request = object : WebResourceRequest {
            override fun getUrl() = android.net.Uri.parse(v1Page)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        }
        val failed = WebResourceResponse("text/html", "utf-8", 502, "Bad Gateway", emptyMap(), null)
        repeat(2) {
            shadowOf(page!!).webViewClient.onReceivedHttpError(page, request, failed)
            runner.run(200)
            assertTrue(KioskCoverage.covering)
        }
        shadowOf(page!!).webViewClient.onReceivedHttpError(page, request, failed)
        assertTrue(runner.screen(), runner.until(3_000) { page == null && !KioskCoverage.covering })
        assertTrue(runner.until(3_000) { TestHost.backend.received("kiosk-runtime/kc1/status").size == 3 })
        assertTrue(TestHost.backend.received("kiosk-runtime/kc1/status").all { it.body == """{"state":"error","sessionActive":false}""" })
    }

    @Test
    fun stoppedPlayerHoldsTheKioskPageBack() {
        val code = "KSK9D1"
        start(code, """{"action":"publish_kiosk_campaign","data":${campaign("c1", "kd1")}}""", "kd1")
        assertTrue(runner.screen(), runner.until(30_000) { page != null })
        TestHost.answer("player/connection.json", """{"player_code":"$code","platform":"android","paired":false,"mac_addresses":"",
            "settings":{},"player_name":"","update_playlist":"","action":"action_stop_player","reason":"licence_removed"}""")
        TestHost.send(code, """{"action":"action_stop_player","sender":"cms"}""")
        assertTrue(runner.screen(), runner.until(10_000) { page == null && !KioskCoverage.covering })
        assertTrue(runner.screen(), runner.screen().contains("StoppedFragment"))
    }
}
