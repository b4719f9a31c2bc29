package com.brivatix.ai.interactivity

import android.content.Context
import android.os.SystemClock
import android.view.MotionEvent
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.appsdk.PlayerAttributeStore
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Interactivity triggers (touch, keys and commands, the local HTTP API, timed) play their
 * content over the campaign, and playback returns after it. The app is started as Android starts
 * it; the payloads arrive over MQTT as the back end sends them, touches through the activity.
 */
@RunWith(RobolectricTestRunner::class)
class InteractivityTest {
    private val runner = AppRunner()
    private val code = "IA" + System.nanoTime().toString(36).uppercase().takeLast(6)

    @After fun tearDown() = runner.stop()

    /** The texts on screen, e.g. "[MAIN CAMPAIGN, TICKER]". */
    private fun shown() = "[" + runner.screen().substringAfterLast(" [")
    private fun waitFor(texts: String, ms: Long = 6000) = assertTrue(runner.screen(), runner.until(ms) { shown() == texts })

    /** Starts the app paired, playing a campaign of two zones: "main" and "ticker" (kept by the broker). */
    private fun startPlaying() {
        TestHost.fresh()
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
        TestHost.send(code, """{"action":"publish_campaign","sender":"cms","data":{"success":true,"message":"",
            "playerCampaigns":[{"playback_type":"publish_campaign","campaign_id":"c-main","campaign_name":"Main",
            "resolution":{"width":1920,"height":1080},"campaign_schedule":{"always_play":true,"period":null},
            "campaign_settings":{"transition":"","duration":"30","loop":false},"is_paused":false,"zones":[
            ${zone(1, "MAIN CAMPAIGN", 30, "main", 1440)},${zone(2, "TICKER", 30, "ticker", 480, 1440)}]}]}}""", retained = true)
        runner.launch()
        waitFor(MAIN, 20000)
    }

    /** Sends the interactivity payload and waits until the player took it. */
    private fun sendInteractivity(vararg items: String) {
        TestHost.send(code, """{"action":"create_interactivity","data":{"success":true,"interactivity":[${items.joinToString(",")}]}}""")
        val prefs = runner.app.getSharedPreferences("player.store.local.memory", Context.MODE_PRIVATE)
        val first = items.first().substringBefore("\",")
        assertTrue(runner.until(5000) { first in prefs.getString("device.details.interactivity", null).orEmpty() })
        runner.run(300)
    }

    private fun zone(id: Int, text: String, seconds: Int, name: String? = null, width: Int = 1920, x: Int = 0) =
        """{"id":$id,"x":$x,"y":0,"width":$width,"height":1080,${name?.let { "\"name\":\"$it\"," } ?: ""}"mediaItems":[
        {"id":"m$id","mediaType":"text","mediaUrl":"","settings":{"duration":$seconds,"other_media_default_volume":0,
        "is_paused":false,"text":"$text"}}]}"""

    private fun item(id: String, extra: String, vararg triggers: String) =
        """{"id":"$id","name":"$id","resolution_width":1920,"resolution_height":1080,$extra
        "triggers":[${triggers.joinToString(",")}]}"""

    private fun play(text: String, seconds: Int = 2, region: String? = null, type: String = "play") =
        """{"trigger_type":"$type",${region?.let { "\"named_region\":\"$it\"," } ?: ""}
        "content":[{"id":"c-$text","zones":[${zone(100 + text.length, text, seconds)}]}]}"""

    /** A tap at the given fractions of the screen, dispatched to the player as Android does. */
    private fun touch(xf: Float, yf: Float) {
        val a = runner.front!!
        val dm = a.resources.displayMetrics
        val t = SystemClock.uptimeMillis()
        a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, dm.widthPixels * xf, dm.heightPixels * yf, 0))
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, dm.widthPixels * xf, dm.heightPixels * yf, 0))
        runner.run(300)
    }

    private fun http(method: String, path: String, body: String? = null): Pair<Int, JSONObject> {
        val c = URL("http://127.0.0.1:5544$path").openConnection() as HttpURLConnection
        c.requestMethod = method
        c.connectTimeout = 2000
        c.readTimeout = 3000
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        val status = c.responseCode
        val body = (if (status < 400) c.inputStream else c.errorStream).bufferedReader().readText()
        return status to JSONObject(body)
    }

    /** What the local API reports as playing. */
    private fun status(): JSONObject = http("GET", "/playback/status").second

    /** The local API answers, reporting this player's campaign. */
    private fun apiUp() = runCatching { status().optString("campaign_id") == "c-main" }.getOrDefault(false)

    @Test
    fun touchInARegionPlaysItsContentAndAStopRegionEndsIt() {
        startPlaying()
        touch(0.25f, 0.25f)  // before any payload
        sendInteractivity(
            item("touch-left", "\"touch_region\":true,\"control\":[{\"x\":0,\"y\":0,\"width\":960,\"height\":540}],",
                play("TOUCH CONTENT", 2)),
            item("touch-right", "\"touch_region\":true,\"control\":[{\"x\":960,\"y\":0,\"width\":960,\"height\":540}],",
                """{"trigger_type":"stop"}"""),
        )
        touch(0.5f, 0.9f)   // the bottom half has no region
        runner.run(1000)
        assertEquals(MAIN, shown())
        touch(0.25f, 0.25f)
        waitFor("[TOUCH CONTENT]", 3000)
        waitFor(MAIN, 4000)  // back after its 2 s
        touch(0.25f, 0.25f)
        waitFor("[TOUCH CONTENT]", 3000)
        touch(0.75f, 0.25f)  // the stop region ends it at once
        waitFor(MAIN, 1000)
        // A new payload's region replaces the old; its content plays away from where it is touched.
        sendInteractivity(item("touch-bottom", "\"touch_region\":true,\"control\":[{\"x\":0,\"y\":540,\"width\":1920,\"height\":540}],",
            """{"trigger_type":"play","content":[{"id":"c-bottom","zones":[${zone(7, "BOTTOM CONTENT", 2, width = 480, x = 1440)}]}]}"""))
        touch(0.25f, 0.25f)  // the old region
        runner.run(1000)
        assertEquals(MAIN, shown())
        touch(0.25f, 0.75f)
        waitFor("[BOTTOM CONTENT]", 3000)
    }

    @Test
    fun keysAndCommandsPlayTheirContentAndRemoteTypingMutesKeys() {
        startPlaying()
        sendInteractivity(
            // Its second action's file is not on the player, so the chain ends after the first.
            item("key-k", "\"key_press\":[\" K\"],", play("KEY CONTENT", 2), """{"trigger_type":"play","content":[{"id":"c-gone",
                "zones":[{"id":9,"x":0,"y":0,"width":1920,"height":1080,"mediaItems":[{"id":"m9","mediaType":"image",
                "mediaUrl":"${TestHost.backend.url}media/gone.png","settings":{"duration":2}}]}]}]}"""),
            item("idle", "\"interactivity_timeout\":7,", play("IDLE CONTENT", 2)),
            item("cmd", "", play("COMMAND CONTENT", 2, type = "enqueue")),
        )
        TestHost.send("$code/remote/v2/command", """{"action":"key_press","key":"k"}""")
        waitFor("[KEY CONTENT]", 3000)
        // A command for an "enqueue" item waits for the key's content, then plays; then playback returns.
        TestHost.send(code, """{"action":"run_interactivity","data":{"interactivity_id":"cmd"}}""")
        runner.run(500)
        assertEquals("[KEY CONTENT]", shown())
        waitFor("[COMMAND CONTENT]", 3000)
        waitFor(MAIN, 4000)
        // No further input: the idle time-out (7 s after the key) plays its item, then playback returns.
        waitFor("[IDLE CONTENT]", 5000)
        waitFor(MAIN, 4000)
        // Remote typing mutes key triggers for a moment.
        TestHost.send("$code/remote/v2/command", """{"action":"send_text","message":"k"}""")
        runner.run(500)
        TestHost.send("$code/remote/v2/command", """{"action":"key_press","key":"k"}""")
        runner.run(1500)
        assertEquals(MAIN, shown())
    }

    @Test
    fun localApiTriggerPlaysItsChainAndStatusReportsIt() {
        startPlaying()
        sendInteractivity(
            item("api-promo", "\"local_api\":[\"promo\"],", play("PROMO 1", 2, region = "main"), play("PROMO 2", 2)),
        )
        assertTrue("local API up", runner.until(10000) { apiUp() })
        assertEquals(JSONObject.NULL, status().get("interactivity_id"))
        // An unknown value is accepted and changes nothing.
        assertEquals(202, http("GET", "/trigger/nothing").first)
        runner.run(1000)
        assertEquals(MAIN, shown())
        assertEquals(JSONObject.NULL, status().get("interactivity_id"))
        // The trigger plays its first action in the campaign's "main" zone, then the next full screen.
        assertEquals(202, http("POST", "/trigger/promo").first)
        waitFor("[PROMO 1, TICKER]", 3000)
        val playing = status()
        assertEquals("api-promo", playing.getString("interactivity_id"))
        assertEquals(true, playing.getBoolean("playing"))
        // Ending the current item early moves on to the next action.
        assertEquals(202, http("POST", "/campaign/current/stop").first)
        waitFor("[PROMO 2]", 1000)
        waitFor(MAIN, 4000)
        assertEquals(JSONObject.NULL, status().get("interactivity_id"))
    }

    @Test
    fun screenOffAndOnWhileAnInteractivityPlaysShowsItAgain() {
        startPlaying()
        sendInteractivity(item("key-k", "\"key_press\":[\" K\"],", play("KEY CONTENT", 8)))
        TestHost.send("$code/remote/v2/command", """{"action":"key_press","key":"k"}""")
        waitFor("[KEY CONTENT]", 3000)
        val screen = runner.activities.single { it.get() === runner.front }
        screen.pause().stop()
        runner.run(500)
        screen.restart().resume()
        waitFor("[KEY CONTENT]", 2000)
    }

    @Test
    fun attributeIsStoredAndReturned() {
        startPlaying()
        assertTrue("local API up", runner.until(10000) { apiUp() })
        assertEquals(404, http("GET", "/attribute/greeting").first)
        assertEquals(200, http("POST", "/attribute/greeting/hello").first)
        assertEquals("hello", http("GET", "/attribute/greeting").second.getString("value"))
        assertEquals("hello", PlayerAttributeStore(runner.app).values()["greeting"])
        // A body's Content-Length counts UTF-8 bytes.
        assertEquals(200, http("PUT", "/attribute/greeting", """{"value":"Grüß Gott"}""").first)
        assertEquals("Grüß Gott", http("GET", "/attribute/greeting").second.getString("value"))
    }

    @Test
    fun specificTimeTriggerPlaysAtItsTime() {
        startPlaying()
        val at = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() + 4000))
        sendInteractivity(item("timed", "\"specific_time\":[\"$at\"],", play("TIMED CONTENT", 2)))
        assertEquals(MAIN, shown())
        waitFor("[TIMED CONTENT]", 6000)
        waitFor(MAIN, 4000)
    }

    companion object {
        const val MAIN = "[MAIN CAMPAIGN, TICKER]"
    }
}
