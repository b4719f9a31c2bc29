package com.brivatix.ai.web

import android.content.Context
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import com.brivatix.ai.data.appsdk.AppEventPublisher
import com.brivatix.ai.data.appsdk.AppSdkController
import com.brivatix.ai.data.appsdk.PlayerAttributeStore
import com.brivatix.ai.data.appsdk.PluginRunner
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.repository.SharedPrefsHelper
import com.brivatix.ai.data.tts.PlayerTtsEngine
import com.brivatix.ai.data.webapp.WebStallPolicy
import com.brivatix.ai.data.webapp.WebStallPolicy.Action
import com.brivatix.ai.utils.LogQueueManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

/**
 * The limits of web content: the app-event queue and its hourly rate, the attribute count and rules, the
 * speech hold queue and back-off, plug-in restarts and republishes, and the stall ladder. The
 * parts are built as the app's graph builds them; their clock is the looper's (instrumentedPackages
 * makes System.currentTimeMillis there follow it), so an hour or a minute passes in a moment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.brivatix.ai.data.appsdk", "com.brivatix.ai.data.tts"])
class WebLimitsTest {
    private val app: Context = RuntimeEnvironment.getApplication()
    private val main get() = shadowOf(Looper.getMainLooper())

    private fun controller(publisher: AppEventPublisher = AppEventPublisher(app, MqttClientHelper(app), SharedPrefsHelper(app))) =
        AppSdkController(app, PlayerAttributeStore(app), publisher, MqttClientHelper(app), SharedPrefsHelper(app))

    private fun queued(): JSONArray =
        JSONArray(app.getSharedPreferences("brivatix.app.events", Context.MODE_PRIVATE).getString("queue", "[]"))

    private fun event(n: Int) = JSONObject().put("code", "e$n")

    @Test
    fun appEventsAreCappedAt200AnHourAnd200Queued() {
        // Not connected: events stay queued.
        val publisher = AppEventPublisher(app, MqttClientHelper(app), SharedPrefsHelper(app))
        (1..201).forEach { publisher.enqueue(event(it)) }
        assertEquals(200, queued().length())
        assertEquals("e200", queued().getJSONObject(199).getJSONObject("event").getString("code"))
        // An hour on, the rate admits more; the queue keeps the newest 200.
        main.idleFor(Duration.ofMinutes(61))
        (301..310).forEach { publisher.enqueue(event(it)) }
        val queue = queued()
        assertEquals(200, queue.length())
        assertEquals("e11", queue.getJSONObject(0).getJSONObject("event").getString("code"))
        assertEquals("e310", queue.getJSONObject(199).getJSONObject("event").getString("code"))
    }

    @Test
    fun attributesAreCappedAt100KeysAndChecked() {
        val attrs = controller()
        attrs.set((0 until 100).associate { "k$it" to it })
        // Full: a new key is dropped, a known one still changes, a deletion frees a place.
        attrs.set(mapOf("extra" to 1, "k1" to "one"))
        assertFalse("extra" in attrs.all())
        assertEquals("one", attrs.all()["k1"])
        attrs.set(mapOf("k2" to null))
        attrs.set(mapOf("extra" to 1))
        assertEquals(1L, attrs.all()["extra"])
        assertEquals(100, attrs.all().size)
        // Keys and values that break the rules are dropped; the rest of the change is kept.
        attrs.set(mapOf("k3" to null, "k4" to null, "k5" to null, "k6" to null, "k7" to null))
        attrs.set(mapOf("Bad-Key" to 1, "long" to "x".repeat(501), "mixed" to listOf("a", 1),
            "nan" to Double.NaN, "menu" to listOf("tea", "coffee")))
        assertEquals(setOf("menu"), attrs.all().keys - (0 until 100).map { "k$it" }.toSet() - "extra")
        // They are kept across a restart of the app.
        assertEquals(attrs.all(), controller().all())
    }

    @Test
    fun speechWaitsInAHoldQueueOf8AndBacksOffAMinuteAfterAFailedBind() {
        val tts = PlayerTtsEngine(app)
        (1..9).forEach { tts.speak("page", "line $it", null) }
        main.idle()
        val first = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        first.onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
        // The oldest of nine held lines made room for the ninth.
        assertEquals((2..9).map { "line $it" }, first.spokenTextList)

        val late = PlayerTtsEngine(app)
        late.speak("page", "too old", null)
        main.idle()
        val second = ShadowTextToSpeech.getLastTextToSpeechInstance()
        main.idleFor(Duration.ofSeconds(11))
        late.speak("page", "fresh", null)
        main.idle()
        shadowOf(second).onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
        assertEquals(listOf("fresh"), shadowOf(second).spokenTextList)

        val failing = PlayerTtsEngine(app)
        failing.speak("page", "lost", null)
        main.idle()
        val third = ShadowTextToSpeech.getLastTextToSpeechInstance()
        shadowOf(third).onInitListener.onInit(TextToSpeech.ERROR)
        main.idle()
        // For a minute lines are dropped and no new bind is tried; then it binds again.
        failing.speak("page", "dropped", null)
        main.idleFor(Duration.ofSeconds(59))
        assertSame(third, ShadowTextToSpeech.getLastTextToSpeechInstance())
        main.idleFor(Duration.ofSeconds(2))
        failing.speak("page", "again", null)
        main.idle()
        val fourth = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotSame(third, fourth)
        shadowOf(fourth).onInitListener.onInit(TextToSpeech.SUCCESS)
        main.idle()
        assertEquals(listOf("again"), shadowOf(fourth).spokenTextList)
    }

    @Test
    fun crashedPluginRestartsAfter10SecondsAndRepublishesOnlyRestartChanges() {
        val plugins = PluginRunner(app, controller(), LogQueueManager())
        fun publish(version: String?) = plugins.onPublish(JSONObject().put("data", JSONObject().put("plugins",
            JSONArray(if (version == null) "[]" else """[{"instance_id":"pl-1","url":"http://127.0.0.1:9/p.html","version":"$version"}]"""))))
        fun page(): WebView? {
            val running = PluginRunner::class.java.getDeclaredField("running").apply { isAccessible = true }.get(plugins) as Map<*, *>
            val entry = running["pl-1"] ?: return null
            return entry.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(entry) as WebView
        }
        publish("1")
        main.idle()
        val first = page()!!
        assertEquals("http://127.0.0.1:9/p.html", shadowOf(first).lastLoadedUrl)
        publish("1")
        main.idle()
        assertSame(first, page())

        shadowOf(first).webViewClient.onRenderProcessGone(first, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        assertTrue(shadowOf(first).wasDestroyCalled())
        main.idleFor(Duration.ofMillis(9_900))
        assertEquals(null, page())
        main.idleFor(Duration.ofMillis(200))
        val restarted = page()!!
        assertNotSame(first, restarted)
        assertEquals("http://127.0.0.1:9/p.html", shadowOf(restarted).lastLoadedUrl)

        publish("2")
        main.idle()
        assertNotSame(restarted, page())
        publish(null)
        main.idle()
        assertEquals(emptySet<String>(), plugins.runningIds())
    }

    @Test
    fun stallLadderReloadsRestartsRebootsAndSpacesReboots() {
        val min = 60_000L
        val policy = WebStallPolicy()
        policy.reset(0)
        assertEquals(Action.NONE, policy.sample(10_000, "1"))
        // 45 s without a new frame count is a stall: first a reload.
        assertEquals(Action.NONE, policy.sample(54_999, "1"))
        assertEquals(Action.RELOAD, policy.sample(55_000, "1"))
        // Again within 10 minutes: restart; restarted within 30 minutes: reboot; rebooted within 6 h: reload.
        assertEquals(Action.RESTART_PLAYER, policy.sample(100_000, "1"))
        assertEquals(Action.REBOOT, policy.sample(145_000, "1", lastRestart = 100_000))
        assertEquals(Action.RELOAD, policy.sample(190_000, "1", lastRestart = 100_000, lastReboot = 150_000))
        // A stall more than 10 minutes after the last reload starts over with a reload.
        assertEquals(Action.RELOAD, policy.sample(190_000 + 11 * min, "1"))
        // A hidden page (no frames drawn) with an unchanged count is not a stall.
        assertEquals(Action.NONE, policy.sample(190_000 + 13 * min, "1", lowActivityConfirmed = false))
    }
}
