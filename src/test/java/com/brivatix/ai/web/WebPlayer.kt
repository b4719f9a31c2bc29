package com.brivatix.ai.web

import android.webkit.WebView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivatix.ai.AppRunner
import com.brivatix.ai.R
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.appsdk.BrivaTixHost
import com.brivatix.ai.ui.fragments.webview.WebViewFragment
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * A paired player for the web content tests: its back end serves src/test/resources/demo/web/backend (the
 * web app and the plug-in page); campaigns go to it through the broker as the CMS sends them. WebView
 * runs no JavaScript under Robolectric, so a page's calls are made on the bridge objects the app
 * installed, and what the app answers the page is read from what reached evaluateJavascript.
 */
class WebPlayer(val runner: AppRunner) {
    val code = "WB" + System.nanoTime().toString(36).uppercase().takeLast(6)

    /** A paired player whose back end serves the demo web app and plug-in; returns what it publishes. */
    fun startPaired(): MutableList<Pair<String, String>> {
        val root = TestHost.fresh()
        File(javaClass.classLoader!!.getResource("demo/web/backend")!!.toURI()).copyRecursively(root, overwrite = true)
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
        val got = TestHost.listen(code)
        runner.launch()
        assertTrue("link up", runner.until(20000) { got.any { "\"player_details\"" in it.second } })
        return got
    }

    fun campaign(id: String, item: String, seconds: Int = 300) = """{"playback_type":"publish_campaign",
        "campaign_id":"$id","campaign_name":"$id","resolution":{"width":1920,"height":1080},
        "campaign_schedule":{"always_play":true,"period":null},"campaign_settings":{"transition":"","duration":"$seconds","loop":false},
        "is_paused":false,"zones":[{"id":1,"x":0,"y":0,"width":1920,"height":1080,"name":"main","mediaItems":[$item]}]}"""

    fun webApp(id: String, seconds: Int = 300) = campaign(id, """{"mediaType":"web_app_instance",
        "mediaUrl":"${TestHost.backend.url}web-app-instance-offline/wa-demo","id":"m-$id",
        "settings":{"duration":$seconds,"other_media_default_volume":0,"is_paused":false}}""", seconds)

    fun text(id: String, text: String, seconds: Int) = campaign(id, """{"mediaType":"text","mediaUrl":"",
        "id":"m-$id","settings":{"duration":$seconds,"other_media_default_volume":0,"is_paused":false,"text":"$text"}}""", seconds)

    fun publish(vararg campaigns: String) = TestHost.send(code, """{"action":"publish_campaign","sender":"cms",
        "data":{"success":true,"message":"","playerCampaigns":[${campaigns.joinToString(",")}]}}""")

    fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
    fun <T : Fragment> shown(cls: Class<T>): T? =
        (runner.front as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty().flatMap { all(it) }
            .filterIsInstance(cls).firstOrNull { it.isResumed }

    /** Publishes [campaigns] and waits for the web app's page. */
    fun showWebApp(vararg campaigns: String): WebView {
        publish(*campaigns)
        assertTrue(runner.screen(), runner.until(15000) { shown(WebViewFragment::class.java) != null })
        return shown(WebViewFragment::class.java)!!.requireView().findViewById(R.id.web_view)
    }

    inline fun <reified T> WebView.bridge(name: String): T = shadowOf(this).getJavascriptInterface(name) as T

    /** The messages the host delivered to window.__brivatixSdk.receive, read from the last evaluateJavascript. */
    fun WebView.received(): JSONObject? {
        val js = shadowOf(this).lastEvaluatedJavascript ?: return null
        if (!js.startsWith("window.__brivatixSdk && window.__brivatixSdk.receive(")) return null
        return JSONObject(JSONArray("[" + js.substringAfter("receive(").removeSuffix(")") + "]").getString(0))
    }

    /** A page's SDK call through BrivaTixHost.postMessage; returns what it answered the page. */
    fun WebView.call(method: String, args: String, id: Int): JSONObject? {
        bridge<BrivaTixHost>("BrivaTixHost").postMessage("""{"__brivatix":1,"type":"call","method":"$method","args":$args,"id":$id}""")
        runner.until(2000) { received()?.optInt("id") == id }
        return received()?.takeIf { it.optInt("id") == id }
    }
}
