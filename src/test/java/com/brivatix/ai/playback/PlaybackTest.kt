package com.brivatix.ai.playback

import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.brivatix.ai.AppRunner
import com.brivatix.ai.R
import com.brivatix.ai.TestHost
import com.brivatix.ai.ui.fragments.BaseFragment
import com.brivatix.ai.ui.fragments.download.DownloadFragment
import com.brivatix.ai.ui.fragments.nocontent.NoContentFragment
import com.brivatix.ai.ui.fragments.offhours.OffHoursFragment
import com.brivatix.ai.ui.fragments.stopped.StoppedFragment
import com.brivatix.ai.ui.fragments.zone.CompositionFragment
import com.brivatix.ai.ui.fragments.zone.ZoneFragment
import com.brivatix.ai.ui.player.PlayerActivity
import com.brivatix.ai.ui.player.PlayerViewModel
import com.brivatix.ai.utils.LogQueueManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import standin.FetchingDownloadManager
import java.io.File
import java.util.Calendar
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The playback jobs as the app joins them: the player is paired through the back-end stand-in, its
 * playlist arrives as a retained `publish_campaign` on its topic, and what the screen shows is
 * sampled while the main looper runs in step with the clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class], qualifiers = "w1280dp-h720dp-land-mdpi")
class PlaybackTest {
    private val runner = AppRunner()

    @After fun tearDown() = runner.stop()

    @Test
    fun downloadScreenCountsFilesInThenPlaybackStarts() {
        val seen = mutableListOf<String>()
        TestHost.brokerUrl
        val published = TestHost.listen("PB-DL1")
        val player = start("PB-DL1", playlist = playlist(campaign("c1", zone(1, 0, 0, 1920, 1080,
            item("p", "image", "MEDIA/dl1-photo.png", 2), item("k", "sticker", "MEDIA/dl1-sticker.svg", 2))),
            campaign("c2", zone(1, 0, 0, 1920, 1080, text("t", "SECOND", 2)))),
            media = mapOf("dl1-photo.png" to demo("backend/media/photo.png"), "dl1-sticker.svg" to demo("backend/media/sticker.svg"))) {
            // The download screen's two counters, as it sets them.
            it.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
                override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, s: android.os.Bundle?) {
                    if (f !is DownloadFragment) return
                    seen += "shown"
                    listOf(R.id.progressTextView, R.id.total_files).forEach { id ->
                        v.findViewById<TextView>(id).addTextChangedListener(watcher { seen += it })
                    }
                }
            }, false)
        }
        // Playback starts once, with the first campaign.
        waitFor(15000) { media(player, 0) != null }
        assertEquals("image", media(player, 0)?.mediaType)
        assertEquals("shown", seen.first())
        // Files from loopback may come in before the first count is shown, so the counts start at 0/2 or later.
        assertTrue(seen.toString(), seen.last() == "2/2" && "100%" in seen)
        assertTrue(TestHost.backend.received("media/dl1-photo.png").isNotEmpty())
        // Only the campaign on screen is announced as playing.
        runner.run(1000)
        val lines = published.map { it.second }.filter { "Playing campaign" in it }
        assertTrue(lines.toString(), lines.any { "Campaign c1" in it } && lines.none { "Campaign c2" in it })
    }

    @Test
    fun aFileTheBackEndLacksIsReportedAndTheRestPlaysOnceTheDownloadPassEnds() {
        val logs = CopyOnWriteArrayList<String>()
        val player = start("PB-MISS1", playlist = playlist(campaign("c1", zone(1, 0, 0, 1920, 1080,
            item("p", "image", "MEDIA/miss1-photo.png", 2), item("g", "image", "MEDIA/miss1-gone.png", 2), text("t", "ON DISK", 2)))),
            media = mapOf("miss1-photo.png" to demo("backend/media/photo.png"))) { player ->
            TestHost.answer("media/miss1-gone.png.status", "404")
            // The player's log lines, as they are queued for the back end.
            val vm = ViewModelProvider(player)[PlayerViewModel::class.java]
            (PlayerViewModel::class.java.getDeclaredField("logManager").apply { isAccessible = true }.get(vm) as LogQueueManager)
                .setOnNewLogCallback { logs += it.log }
        }
        // The download is tried again until its retries run out; then the pass ends and names the file.
        waitFor(20000) { logs.any { "could not be downloaded" in it && "miss1-gone.png" in it } }
        assertTrue(TestHost.backend.received("media/miss1-gone.png").size > 1)
        // Then what is on disk plays, the missing file giving way in turn.
        waitFor(8000) { texts(player, 0) == "ON DISK" }
        waitFor(8000) { media(player, 0)?.mediaUrl?.endsWith("miss1-photo.png") == true }
    }

    @Test
    fun eachKindOfItemRenders() {
        // The demo campaign: image, video, a failing video, text; web page, sticker, shape;
        // text, web app and composition, in three zones.
        val root = demo("backend")
        val files = root.walk().filter { it.isFile }.associate { it.relativeTo(root).path to it }.filterKeys { !it.startsWith("player") }
        val player = start("PB-KIND1", playlist = demo("campaign.json").readText().replace("http://127.0.0.1:18734/", "BACKEND/"),
            files = files)
        waitFor(15000) { media(player, 0) != null }
        val shown = mutableSetOf<String>()
        val loaded = mutableSetOf<String>()
        runner.run(7000) {
            for (zone in 0..2) {
                val f = (zoneFragment(player, zone)?.takeIf { it.isAdded }?.childFragmentManager
                    ?.findFragmentById(R.id.mainFrameLayout) as? BaseFragment)?.takeIf { it.view != null } ?: continue
                shown += "${f.media?.mediaType}:${f.javaClass.simpleName}"
                f.view?.findViewById<WebView>(R.id.web_view)?.let { w ->
                    shadowOf(w).lastLoadedUrl?.let { loaded += it }
                    shadowOf(w).lastLoadDataWithBaseURL?.data?.let { loaded += it }
                }
            }
        }
        assertEquals(shown.toString(), setOf("image:ImageFragment", "video:ExoPlayerFragment", "text:TextFragment",
            "text/html:WebViewFragment", "sticker:ImageFragment", "shape:ImageFragment",
            "web_app_instance:WebViewFragment", "composition:CompositionRenderFragment"), shown)
        // Web page and web app load from the downloaded files; the composition is drawn as a page.
        assertTrue(loaded.toString(), loaded.any { it.startsWith("file://") && it.endsWith("/page.html") })
        assertTrue(loaded.toString(), loaded.any { it.startsWith("file://") && it.endsWith("/7.html") })
        assertTrue(loaded.toString(), loaded.any { "Composed card" in it })
        // The video is opened by media3 and reaches the ready state.
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerFragment").any { it.msg == "Player is ready." })
    }

    @Test
    fun eachZoneShowsItsItemsInTurnForTheirDurations() {
        val player = start("PB-ZONE1", playlist = playlist(
            campaign("c1", zone(1, 0, 0, 1280, 1080, text("a1", "A1", 1), text("a2", "A2", 2), text("ap", "PAUSED", 1, paused = true)),
                zone(2, 1280, 540, 640, 540, text("b1", "B1", 3)), duration = "8"),
            campaign("c2", zone(1, 0, 0, 625, 625, text("s1", "SQUARE", 2)), width = 625, height = 625, duration = "3")))
        // Zone geometry: 1920x1080 design laid out on the 1280x720 frame.
        waitFor(15000) { texts(player, 0) == "A1" }
        val frame = player.findViewById<FrameLayout>(R.id.frameLayout)
        assertEquals(listOf(0, 0, 853, 720), rect(frame.getChildAt(0)))
        assertEquals(listOf(853, 360, 427, 360), rect(frame.getChildAt(1)))
        val a = sample { texts(player, 0) }
        runner.run(5000) { a.step() }
        // A1 for 1 s, A2 for 2 s, again; the paused item never shows; zone 2 keeps its single item.
        assertEquals(listOf("A1", "A2", "A1", "A2"), a.runs().map { it.first }.filter { it.isNotEmpty() }.take(4))
        a.runs().drop(1).dropLast(1).forEach { (text, ms) ->
            val want = if (text == "A1") 1000 else 2000
            assertTrue("$text shown ${ms}ms", ms in want - 400..want + 600)
        }
        assertEquals("B1", texts(player, 1))
        // Then the cycler hands out the 625x625 campaign, played through CompositionFragment, then c1 again.
        waitFor(4000) { zoneFragment(player, 0) is CompositionFragment }
        assertEquals("SQUARE", texts(player, 0))
        waitFor(5000) { texts(player, 0) == "A1" }
    }

    @Test
    fun emptyPlaylistShowsNoContentAndSettingsApplyRotationAndTouchFeedback() {
        val code = "PB-EMPTY1"
        val player = start(code, settings = """{"screen_rotation":"90","touch_feedback":true}""",
            playlist = playlist(campaign("c1", zone(1, 0, 0, 1920, 1080, text("t", "PLAYING", 2)))))
        waitFor(10000) { texts(player, 0) == "PLAYING" }
        TestHost.send(code, playlist())
        waitFor(5000) { front(player) is NoContentFragment }
        assertEquals(90f, player.findViewById<View>(R.id.constraintLayout).rotation)
        // A touch on the screen draws a feedback circle.
        val circles = player.findViewById<View>(R.id.touchCircleView).let { v ->
            v.javaClass.getDeclaredField("circles").apply { isAccessible = true }.get(v) as List<*>
        }
        val now = SystemClock.uptimeMillis()
        player.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        assertEquals(1, circles.size)
        // A rotation other than "landscape" or a number leaves the screen as it is.
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code, """{"screen_rotation":"portrait"}"""))
        TestHost.send(code, """{"action":"action_setup_player"}""")
        waitFor(8000) { TestHost.backend.received("player/connection").size >= 2 }
        runner.run(1500)
        assertTrue(runner.screen(), front(player) is NoContentFragment)
        assertEquals(90f, player.findViewById<View>(R.id.constraintLayout).rotation)
    }

    @Test
    fun closedWorkingHoursShowTheOffHoursScreen() {
        // One active hour that starts two hours from now, every day.
        val from = Calendar.getInstance().apply { add(Calendar.HOUR_OF_DAY, 2) }
        val hhmm = { c: Calendar -> "%02d:00".format(c.get(Calendar.HOUR_OF_DAY)) }
        val to = (from.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) }
        val schedule = """{"working_schedule":{"type":"custom","schedule":[{"days":"1111111","from":"${hhmm(from)}","to":"${hhmm(to)}"}],
            "off_hours":{"mode":"message","message":"Closed for the night"}}}"""
        TestHost.brokerUrl
        val published = TestHost.listen("PB-OFF1")
        val player = start("PB-OFF1", settings = schedule, playlist = playlist(campaign("c1", zone(1, 0, 0, 1920, 1080, text("t", "OPEN", 2)))))
        waitFor(10000) { front(player) is OffHoursFragment }
        // Still closed once the playlist has come in (the player answers it on its topic).
        waitFor(8000) { published.any { "\"sender\":\"android\"" in it.second } }
        runner.run(1000)
        val screen = runner.screen()
        assertTrue(screen, front(player) is OffHoursFragment && "Closed for the night" in screen
            && ("Opens today at" in screen || "Opens tomorrow at" in screen))
    }

    @Test
    fun aStopShowsTheStoppedScreen() {
        val code = "PB-STOP1"
        val player = start(code, playlist = playlist(campaign("c1", zone(1, 0, 0, 1920, 1080, text("t", "PLAYING", 2)))))
        waitFor(10000) { texts(player, 0) == "PLAYING" }
        TestHost.answer("player/connection.json", """{"player_code":"$code","platform":"android","paired":false,
            "action":"action_stop_player","reason":"demo_expired","settings":{},"data":{}}""")
        TestHost.send(code, """{"action":"action_stop_player"}""")
        waitFor(8000) { front(player) is StoppedFragment }
        assertTrue(runner.screen(), "Demo expired" in runner.screen() && code in runner.screen())
    }

    @Test
    fun anItemThatFailsGivesWayToTheNext() {
        val bad = demo("backend/media/broken.mp4")
        val player = start("PB-FAIL1", playlist = playlist(
            campaign("c1", zone(1, 0, 0, 960, 1080, item("v", "video", "MEDIA/fail1-a.mp4", 10), text("n", "NEXT", 2)),
                zone(2, 960, 0, 960, 1080, item("w", "video", "MEDIA/fail1-b.mp4", 2), text("af", "AFTER", 6)), duration = "10"),
            campaign("c2", zone(1, 0, 0, 625, 625, item("sv", "video", "MEDIA/fail1-c.mp4", 10), text("sn", "SQUARE NEXT", 10)),
                width = 625, height = 625, duration = "8")),
            media = mapOf("fail1-a.mp4" to bad, "fail1-b.mp4" to bad, "fail1-c.mp4" to bad))
        // The video fails to open; the zone goes on to the next item well before the video's 10 s.
        waitFor(15000) { media(player, 0)?.mediaType == "video" }
        val t0 = System.currentTimeMillis()
        val second = sample { texts(player, 1) }
        waitFor(6000) { second.step(); texts(player, 0) == "NEXT" }
        assertTrue(System.currentTimeMillis() - t0 < 5000)
        // A failed video whose zone has already moved on (after its 2 s) does not cut the next item short.
        waitFor(10000) { second.step(); zoneFragment(player, 0) is CompositionFragment }
        val after = second.runs().filter { it.first == "AFTER" }
        assertTrue(after.toString(), after.isNotEmpty() && after.first().second >= 4500)
        // The same in the 625x625 composition zone.
        waitFor(6000) { texts(player, 0) == "SQUARE NEXT" }
        assertTrue(ShadowLog.getLogsForTag("ExoPlayerHelper").any { "ERROR_CODE_PARSING" in it.msg })
    }

    // ---- playing the app -------------------------------------------------------------------

    private fun demo(path: String) = File("src/test/resources/demo/playback/$path")

    /** Pairs [code] at the back end, leaves [playlist] retained on its topic, starts the app. */
    private fun start(code: String, settings: String = "{}", playlist: String, media: Map<String, File> = emptyMap(),
                      files: Map<String, File> = emptyMap(), onPlayer: (PlayerActivity) -> Unit = {}): PlayerActivity {
        val root = TestHost.fresh()
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code, settings))
        media.forEach { (name, file) -> file.copyTo(File(root, "media/$name")) }
        files.forEach { (path, file) -> file.copyTo(File(root, path)) }
        TestHost.send(code, playlist.replace("MEDIA/", TestHost.backend.url + "media/").replace("BACKEND/", TestHost.backend.url), retained = true)
        runner.launch()
        waitFor(8000) { runner.front is PlayerActivity }
        return (runner.front as PlayerActivity).also(onPlayer)
    }

    /** Runs the app until [cond] holds; fails with what the screen then shows if it does not within [ms]. */
    private fun waitFor(ms: Long, cond: () -> Boolean) {
        if (!runner.until(ms, cond)) fail(runner.screen())
    }

    private fun front(player: PlayerActivity): Fragment? = player.supportFragmentManager.findFragmentById(R.id.frameLayout)

    private fun zoneFragment(player: PlayerActivity, zone: Int): Fragment? {
        val box = player.findViewById<FrameLayout>(R.id.frameLayout).getChildAt(zone) ?: return null
        return player.supportFragmentManager.findFragmentById(box.id)
    }

    /** The media fragment the zone's fragment shows. */
    private fun media(player: PlayerActivity, zone: Int) =
        (zoneFragment(player, zone)?.takeIf { it.isAdded }?.childFragmentManager?.findFragmentById(R.id.mainFrameLayout) as? BaseFragment)?.media

    private fun texts(player: PlayerActivity, zone: Int): String {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        zoneFragment(player, zone)?.view?.let(::walk)
        return out.joinToString(" ")
    }

    private fun rect(v: View) = listOf(v.x.toInt(), v.y.toInt(), v.width, v.height)

    private fun watcher(onText: (String) -> Unit) = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
        override fun afterTextChanged(s: Editable?) { onText(s.toString()) }
    }

    /** Samples [read] at each step; runs() gives each value with how long it stayed, in ms. */
    private fun sample(read: () -> String) = object {
        val points = mutableListOf<Pair<Long, String>>()
        fun step() { points += System.currentTimeMillis() to read() }
        fun runs(): List<Pair<String, Long>> {
            val out = mutableListOf<Pair<String, Long>>()
            var i = 0
            while (i < points.size) {
                var j = i
                while (j + 1 < points.size && points[j + 1].second == points[i].second) j++
                val end = if (j + 1 < points.size) points[j + 1].first else points[j].first
                out += points[i].second to (end - points[i].first)
                i = j + 1
            }
            return out
        }
    }

    // ---- playlists ----------------------------------------------------------------------------

    private fun playlist(vararg campaigns: String) =
        """{"action":"publish_campaign","sender":"cms","data":{"success":true,"message":"","playerCampaigns":[${campaigns.joinToString(",")}]}}"""

    private fun campaign(id: String, vararg zones: String, width: Int = 1920, height: Int = 1080, duration: String = "30") =
        """{"playback_type":"publish_campaign","campaign_id":"$id","campaign_name":"Campaign $id","resolution":{"width":$width,"height":$height},
            "campaign_schedule":{"always_play":true,"period":null},"campaign_settings":{"transition":"none","duration":"$duration","loop":true},
            "is_paused":false,"zones":[${zones.joinToString(",")}]}"""

    private fun zone(id: Int, x: Int, y: Int, w: Int, h: Int, vararg items: String) =
        """{"id":$id,"x":$x,"y":$y,"width":$w,"height":$h,"mediaItems":[${items.joinToString(",")}]}"""

    private fun item(id: String, type: String, url: String, seconds: Int, extra: String = "", paused: Boolean = false) =
        """{"mediaType":"$type","mediaUrl":"$url","id":"$id","item_id":"i-$id",
            "settings":{"duration":$seconds,"other_media_default_volume":0,"is_paused":$paused$extra}}"""

    private fun text(id: String, text: String, seconds: Int, paused: Boolean = false) =
        item(id, "text", "", seconds, ""","text":"$text"""", paused)
}
