package com.brivatix.ai.web

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.speech.tts.TextToSpeech
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.brivatix.ai.AppRunner
import com.brivatix.ai.R
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.appsdk.BrivaTixHost
import com.brivatix.ai.data.appsdk.PluginBridge
import com.brivatix.ai.data.appsdk.PluginRunner
import com.brivatix.ai.data.interactivity.LocalApiServer
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.data.transit.TransitJsBridge
import com.brivatix.ai.data.webapp.SignageJsBridge
import com.brivatix.ai.ui.fragments.text.TextFragment
import com.brivatix.ai.ui.fragments.webview.WebViewFragment
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowTextToSpeech
import standin.FetchingDownloadManager
import java.net.URL
import java.util.Locale

/**
 * Web content and plug-ins, as the app joins them: a paired player (WebPlayer) gets a
 * campaign with a web-app item and shows it in WebViewFragment, or a plug-in list on <code>/plugins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FetchingDownloadManager::class])
class WebContentTest {
    private val runner = AppRunner()
    private val player = WebPlayer(runner)

    @After fun tearDown() {
        runner.stop()
        LocalApiServer.stop()
    }

    @Test
    fun pageCallsEachBridgeAndGetsItsAnswer(): Unit = with(player) {
        // The transit app's provider, as demoTDM would serve it.
        FakeTransit.value = """{"stop":"Central","next":"4 min"}"""
        Robolectric.setupContentProvider(FakeTransit::class.java, "transit.provider")
        shadowOf(runner.app.packageManager).addOrUpdateProvider(ProviderInfo().apply {
            authority = "transit.provider"; packageName = runner.app.packageName; name = FakeTransit::class.java.name
        })
        ShadowTextToSpeech.addLanguageAvailability(Locale.US)
        startPaired()
        val page = showWebApp(webApp("c-web"))

        val signage = page.bridge<SignageJsBridge>("signage")
        assertEquals(page.width, signage.width())
        assertEquals(page.height, signage.height())
        assertEquals("Lobby", JSONObject(signage.playbackInfo()).getJSONObject("player").getString("name"))
        // Speech waits while the platform engine binds, then reaches the engine in the page's language.
        signage.ttsSpeak("Welcome to the lobby", "en-US")
        runner.run(200)
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        assertTrue(engine.spokenTextList.isEmpty())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        runner.run(200)
        assertEquals(listOf("Welcome to the lobby"), engine.spokenTextList)
        assertEquals(Locale.US, engine.currentLanguage)

        val transit = page.bridge<TransitJsBridge>("BrivaTixTransit")
        assertTrue(transit.hasTransitObject())
        assertEquals(FakeTransit.value, transit.getTransitObject())
        // A change in the provider reaches the page as the brivatix-transit event.
        FakeTransit.value = """{"stop":"Central","next":"1 min"}"""
        runner.app.contentResolver.notifyChange(Uri.parse("content://transit.provider"), null)
        assertTrue(runner.until(3000) { "1 min" in shadowOf(page).lastEvaluatedJavascript.orEmpty() })
        assertTrue(shadowOf(page).lastEvaluatedJavascript.startsWith("window.dispatchEvent(new CustomEvent('brivatix-transit'"))

        val welcome = JSONObject(page.bridge<BrivaTixHost>("BrivaTixHost").hello("""{"__brivatix":1,"type":"hello"}"""))
        assertEquals("welcome", welcome.getString("type"))
        assertEquals("wa-demo", welcome.getString("instance_id"))
        assertEquals(code, welcome.getJSONObject("player").getString("code"))
        val set = page.call("setAttributes", """[{"lobby_mode":"busy"}]""", 1)!!
        assertEquals("busy", set.getJSONObject("value").getString("lobby_mode"))
        assertEquals("busy", page.call("getAttribute", """["lobby_mode"]""", 2)!!.getString("value"))
        // The page moves within its own origin; a link to another site does not load beside the bridges.
        val client = shadowOf(page).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(page, navigation(shadowOf(page).lastLoadedUrl)))
        assertTrue(client.shouldOverrideUrlLoading(page, navigation("https://elsewhere.example/")))
    }

    @Test
    fun pluginPublishesAnEventToTheBrokerAndSetsAnAttributeThatTheLocalApiReturns(): Unit = with(player) {
        val got = startPaired()
        val plugin = "${TestHost.backend.url}plugins/counter.html"
        TestHost.send("$code/plugins", """{"action":"publish_player_plugins","sender":"cms","data":{"plugins":[
            {"instance_id":"pl-counter","name":"Visitor counter","url":"$plugin","version":"1"}]}}""")
        val service = runner.services.values.map { it.get() }.filterIsInstance<MqttClientService>().single()
        assertTrue(runner.until(5000) { "pl-counter" in service.pluginRunner.runningIds() })
        val page = pluginPage(service.pluginRunner, "pl-counter")
        assertEquals(plugin, shadowOf(page).lastLoadedUrl)
        assertFalse(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, navigation("${TestHost.backend.url}plugins/help.html")))
        assertTrue(shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, navigation("https://elsewhere.example/")))

        // What counter.html does: files an attribute and sends an app event.
        page.bridge<PluginBridge>("BrivaTixPlugin").setAttributes("""{"attrs":{"visitors_today":42}}""")
        page.bridge<BrivaTixHost>("BrivaTixHost").postMessage("""{"__brivatix":1,"type":"call","method":"sendEvent",
            "args":[{"code":"visitor_count","level":"info","message":"42 visitors so far"}],"id":1}""")
        assertTrue("$got", runner.until(5000) { got.any { "\"app_event\"" in it.second } })
        val event = JSONObject(got.first { "\"app_event\"" in it.second }.second)
        assertEquals("visitor_count", event.getString("code"))
        assertEquals("pl-counter", event.getString("instance_id"))
        assertEquals(code, event.getString("player_code"))
        // The broker hands the event back on the player's own topic: the player drops its echo.
        runner.run(1000)
        assertFalse(ShadowLog.getLogsForTag("MqttClientService").any { "'app_event'" in it.msg })

        // The CMS's attribute push on <code>/attrs goes into the same store.
        TestHost.send("$code/attrs", """{"attributes":{"store_open":true}}""")
        assertTrue(localApi("/attribute"), runner.until(5000) { "store_open" in localApi("/attribute") })
        val attrs = JSONObject(localApi("/attribute"))
        assertEquals(42, attrs.getInt("visitors_today"))
        assertTrue(attrs.getBoolean("store_open"))
    }

    @Test
    fun pageThatStopsItsCampaignMovesPlaybackOn(): Unit = with(player) {
        startPaired()
        // Through the SDK: the call's first argument (an item id) must not hold the stop back.
        val page = showWebApp(webApp("c-web"), text("c-next", "NEXT CAMPAIGN", 3))
        page.bridge<BrivaTixHost>("BrivaTixHost").postMessage("""{"__brivatix":1,"type":"call","method":"stopThisItem","args":[600000]}""")
        assertTrue(runner.screen(), runner.until(3000) { shown(TextFragment::class.java) != null })
        assertTrue(runner.screen(), "NEXT CAMPAIGN" in runner.screen())
        // The next campaign's 3 s end, the web app is back, and its page stops it through `signage`.
        assertTrue(runner.screen(), runner.until(8000) { shown(WebViewFragment::class.java) != null })
        val again: WebView = shown(WebViewFragment::class.java)!!.requireView().findViewById(R.id.web_view)
        again.bridge<SignageJsBridge>("signage").stopCurrentCampaign()
        assertTrue(runner.screen(), runner.until(3000) { shown(TextFragment::class.java) != null })
    }

    @Test
    fun malformedSdkCallsGetTheErrorTheCodeGives(): Unit = with(player) {
        startPaired()
        val page = showWebApp(webApp("c-web"))
        val host = page.bridge<BrivaTixHost>("BrivaTixHost")
        // Handshakes without the protocol version or with broken JSON get an empty answer.
        assertEquals("", host.hello("""{"type":"hello"}"""))
        assertEquals("", host.hello("{not json"))
        assertEquals("unknown_method", page.call("reboot", "[]", 1)!!.getString("error"))
        assertEquals("invalid_event_code", page.call("sendEvent", """[{"code":"Bad Code!"}]""", 2)!!.getString("error"))
        assertEquals("invalid_event_level", page.call("sendEvent", """[{"code":"ok","level":"loud"}]""", 3)!!.getString("error"))
        assertEquals("invalid_event_message",
            page.call("sendEvent", """[{"code":"ok","message":"${"x".repeat(1025)}"}]""", 4)!!.getString("error"))
        // A call without an id is carried out but not answered.
        val before = shadowOf(page).lastEvaluatedJavascript
        host.postMessage("""{"__brivatix":1,"type":"call","method":"reboot","args":[]}""")
        runner.run(300)
        assertEquals(before, shadowOf(page).lastEvaluatedJavascript)
    }

    private fun pluginPage(pluginRunner: PluginRunner, id: String): WebView {
        val running = PluginRunner::class.java.getDeclaredField("running").apply { isAccessible = true }.get(pluginRunner) as Map<*, *>
        val entry = running[id] ?: error("$id is not running")
        return entry.javaClass.getDeclaredField("webView").apply { isAccessible = true }.get(entry) as WebView
    }

    /** A main-frame navigation to [url], as the WebView hands it to its client. */
    private fun navigation(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun localApi(path: String): String =
        runCatching { URL("http://127.0.0.1:${LocalApiServer.PORT}$path").readText() }.getOrDefault("")

    /** Stands in for the transit app's provider (content://transit.provider, column transit_object). */
    class FakeTransit : ContentProvider() {
        companion object { @Volatile var value: String? = null }
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor =
            MatrixCursor(arrayOf("transit_object")).apply { value?.let { addRow(arrayOf(it)) } }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
    }
}
