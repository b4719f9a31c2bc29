package com.brivatix.ai.schedule

import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.ui.player.PlayerActivity
import org.junit.Assert.assertTrue
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/** Playlist JSON as the back end sends it (CampaignCycler's `publish_campaign` form), and the start. */
object Fixtures {
    fun playlist(vararg campaigns: String) =
        """{"action":"publish_campaign","sender":"cms","data":{"success":true,"message":"","playerCampaigns":[${campaigns.joinToString(",")}]}}"""

    fun campaign(id: String, schedule: String, vararg items: String, duration: String = "600") =
        """{"playback_type":"publish_campaign","campaign_id":"$id","campaign_name":"Campaign $id","resolution":{"width":1920,"height":1080},
            "campaign_schedule":$schedule,"campaign_settings":{"transition":"none","duration":"$duration","loop":true},"is_paused":false,
            "zones":[{"id":1,"x":0,"y":0,"width":1920,"height":1080,"mediaItems":[${items.joinToString(",")}]}]}"""

    const val ALWAYS = """{"always_play":true,"period":null}"""

    /** A period: the weekdays (Sunday first) it runs on, its daily band and its dates. */
    fun period(from: String, to: String, start: String = "2020-01-01", end: String = "2099-12-31",
               days: BooleanArray = BooleanArray(7) { true }): String {
        val names = listOf("sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday")
        val d = names.indices.joinToString(",") { "\"${names[it]}\":${days[it]}" }
        return """{"always_play":false,"period":{"days":{$d},"time":{"from":"$from","to":"$to"},"date":{"start":"$start","end":"$end"}}}"""
    }

    fun text(id: String, text: String, seconds: Int, schedule: String? = null) =
        """{"mediaType":"text","mediaUrl":"","id":"$id","item_id":"i-$id",
            "settings":{"duration":$seconds,"other_media_default_volume":0,"is_paused":false,"text":"$text"}
            ${schedule?.let { ",\"schedule\":$it" } ?: ""}}"""

    fun hhmm(c: Calendar): String = SimpleDateFormat("HH:mm", Locale.US).format(c.time)
    fun day(c: Calendar): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    fun at(minutes: Int, from: Calendar = Calendar.getInstance()): Calendar =
        (from.clone() as Calendar).apply { add(Calendar.MINUTE, minutes) }

    /** The start of the next minute that is at least [leadMs] away. */
    fun nextMinute(leadMs: Long): Calendar = Calendar.getInstance().apply {
        timeInMillis = System.currentTimeMillis() + leadMs
        add(Calendar.MINUTE, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }

    fun demo(path: String) = File("src/test/resources/demo/schedules/$path")

    /** Pairs [code] at the back end with [settings], leaves [playlist] retained on its topic, starts the app. */
    fun start(runner: AppRunner, code: String, settings: String = "{}", playlist: String? = null,
              media: Map<String, File> = emptyMap()): PlayerActivity {
        val root = TestHost.fresh()
        media.forEach { (name, file) -> file.copyTo(File(root, "media/$name")) }
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code, settings.replace("MEDIA/", TestHost.backend.url + "media/")))
        playlist?.let { TestHost.send(code, it.replace("MEDIA/", TestHost.backend.url + "media/"), retained = true) }
        runner.launch()
        assertTrue(runner.screen(), runner.until(8000) { runner.front is PlayerActivity })
        return runner.front as PlayerActivity
    }

    /** The back end changes the player's settings: a new player record, then `action_setup_player`. */
    fun changeSettings(code: String, settings: String) {
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code, settings.replace("MEDIA/", TestHost.backend.url + "media/")))
        TestHost.send(code, """{"action":"action_setup_player"}""")
    }
}
