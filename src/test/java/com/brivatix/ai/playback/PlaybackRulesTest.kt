package com.brivatix.ai.playback

import android.app.Activity
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import com.brivatix.ai.domain.model.campaign.CampaignZone
import com.brivatix.ai.domain.model.campaign.Resolution
import com.brivatix.ai.playlist.CampaignCycler
import com.brivatix.ai.playlist.MediaPlaylist
import com.brivatix.ai.playlist.ZoneManager
import com.brivatix.ai.ui.fragments.download.DownloadHelper
import com.brivatix.ai.utils.FileUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The rules playback rests on: which files are missing, the order things play in, where zones go. */
@RunWith(RobolectricTestRunner::class)
class PlaybackRulesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val base = "http://127.0.0.1:9/media/"

    @Test
    fun missingFilesAreTheMediaNotYetOnDisk() {
        // Already on disk: skipped. Text and shapes have no file; a sticker downloads remoteSrc; a web app
        // its /download form; nested campaigns are walked; a file used twice is listed once.
        File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "here.mp4").apply { parentFile?.mkdirs(); writeText("x") }
        val nested = """{"mediaType":"nested_campaign","mediaUrl":"","id":"n","zones":[${zone(item("image/png", base + "inner.png"))}]}"""
        val playlist = playlist(campaign(
            zone(item("image", base + "a.png"), item("video", base + "here.mp4"), item("text", ""), item("shape", "<svg/>"),
                item("sticker", base + "s.svg", ""","remoteSrc":"${base}remote.svg""""),
                item("web_app_instance", "http://127.0.0.1:9/web-app-instance-offline/9"), nested),
            zone(item("image", base + "a.png"), item("text/html", base + "page.html"))))
        val cycler = CampaignCycler().apply { parse(playlist) }
        assertEquals(listOf(base + "a.png", base + "remote.svg", "http://127.0.0.1:9/web-app-instance-offline/9/download",
            base + "inner.png", base + "page.html"), DownloadHelper.getDownloadableMedia(cycler.campaignList, app))
        // The web app's file is named after its instance, so the player finds what it downloaded.
        assertEquals(FileUtils.getFilePath("http://127.0.0.1:9/web-app-instance-offline/9", app),
            FileUtils.getFilePath("http://127.0.0.1:9/web-app-instance-offline/9/download", app))
    }

    @Test
    fun campaignsAndItemsPlayInTurn() {
        val cycler = CampaignCycler()
        // Paused campaigns are dropped; "content" items take their type from the URL.
        cycler.parse(playlist(campaign(zone(item("content", base + "x.MP4?v=2"), item("content", base + "y.png"),
            item("content", "http://127.0.0.1:9/page")), id = "c1"),
            campaign(zone(item("text", "")), id = "paused", paused = true), campaign(zone(item("text", "")), id = "c2")))
        assertEquals(listOf("c1", "c2"), cycler.campaignList.map { it.campaign_id })
        assertEquals(listOf("video/mp4", "image/png", "text/html"), cycler.campaignList[0].zones[0].mediaItems.map { it.mediaType })
        assertNull(cycler.currentCampaign)
        assertEquals(listOf("c1", "c2", "c1"), List(3) { cycler.getNextCampaign()?.campaign_id })
        // A shorter list after a new playlist wraps a stale pointer back to the start.
        cycler.setCampaignIndex(1)
        cycler.parse(playlist(campaign(zone(item("text", "")), id = "only")))
        assertEquals("only", cycler.getNextCampaign()?.campaign_id)
        // A zone's items come round in their order, without end.
        val zoneItems = CampaignCycler().apply { parse(playlist(campaign(zone(item("text", "", id = "1"), item("text", "", id = "2"), item("text", "", id = "3"))))) }
            .campaignList[0].zones[0].mediaItems
        val order = MediaPlaylist().apply { initMediaPlaylist(zoneItems) }.let { p -> List(5) { p.getNextMedia().id } }
        assertEquals(listOf("1", "2", "3", "1", "2"), order)
    }

    @Test
    fun zonesAreLaidOutAtTheirScaledPositionAndFollowTheFrame() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val container = FrameLayout(activity)
        activity.setContentView(FrameLayout(activity).apply { addView(container, FrameLayout.LayoutParams(1280, 720)) })
        // The frame is not laid out yet: the zone is placed once it is.
        val zone = ZoneManager.createLayout(CampaignZone(2, 1280, 540, 640, 540, emptyList()), Resolution(1920, 1080), container)
        container.addView(zone)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(853, 360, 427, 360), rect(zone))
        // Resized later: placed again for the new size.
        container.layoutParams = FrameLayout.LayoutParams(1920, 1080)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(1280, 540, 640, 540), rect(zone))
        // A nested zone is scaled from its canvas to its parent zone.
        val nested = ZoneManager.nestedFrameLayout(CampaignZone(3, 400, 200, 800, 400, emptyList()), activity, 1000, 500, 2000, 1000)
        assertEquals(listOf(200, 100, 400, 200), listOf(nested.x.toInt(), nested.y.toInt(), nested.layoutParams.width, nested.layoutParams.height))
    }

    private fun rect(v: View) = listOf(v.x.toInt(), v.y.toInt(), v.layoutParams.width, v.layoutParams.height)

    private fun playlist(vararg campaigns: String) =
        """{"action":"publish_campaign","sender":"cms","data":{"success":true,"message":"","playerCampaigns":[${campaigns.joinToString(",")}]}}"""

    private fun campaign(vararg zones: String, id: String = "c", paused: Boolean = false) =
        """{"playback_type":"publish_campaign","campaign_id":"$id","campaign_name":"$id","resolution":{"width":1920,"height":1080},
            "campaign_schedule":{"always_play":true},"campaign_settings":{"transition":"none","duration":"10","loop":true},
            "is_paused":$paused,"zones":[${zones.joinToString(",")}]}"""

    private fun zone(vararg items: String) = """{"id":1,"x":0,"y":0,"width":1920,"height":1080,"mediaItems":[${items.joinToString(",")}]}"""

    private fun item(type: String, url: String, extra: String = "", id: String = url) =
        """{"mediaType":"$type","mediaUrl":"$url","id":"$id","settings":{"duration":5,"other_media_default_volume":0,"is_paused":false$extra}}"""
}
