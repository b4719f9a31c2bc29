package com.brivatix.ai.mqtt

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.settings.PlayerConfig
import com.brivatix.ai.ui.fragments.nocontent.NoContentFragment
import com.brivatix.ai.ui.fragments.paring.ParingFragment
import com.brivatix.ai.ui.fragments.stopped.StoppedFragment
import com.brivatix.ai.ui.fragments.text.TextFragment
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.Backend
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The MQTT link and back end: the app is started as Android starts it (AppRunner), the
 * back-end stand-in answers player/connection, and commands reach the player through mosquitto.
 */
@RunWith(RobolectricTestRunner::class)
class MqttLinkTest {
    private val runner = AppRunner()
    private val code = "MQ" + System.nanoTime().toString(36).uppercase().takeLast(6)
    private val prefs get() = runner.app.getSharedPreferences("player.store.local.memory", Context.MODE_PRIVATE)

    @After fun tearDown() = runner.stop()

    /** Runs the app until [cond] holds, failing with what the screen shows if it does not within [ms]. */
    private fun await(ms: Long, what: String = "", cond: () -> Boolean) {
        if (!runner.until(ms, cond)) fail("$what ${runner.screen()}")
    }

    private fun shows(cls: Class<out Fragment>): Boolean {
        fun all(fs: List<Fragment>): List<Fragment> = fs.flatMap { listOf(it) + all(it.childFragmentManager.fragments) }
        return all((runner.front as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()).any { cls.isInstance(it) && it.isResumed }
    }

    /** Starts the app paired as [code] and waits until its link is up (it publishes its details after subscribing). */
    private fun startPaired(settings: String = "{}"): MutableList<Pair<String, String>> {
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code, settings))
        val got = TestHost.listen(code)
        runner.launch()
        await(20000, "link up") { got.any { "\"player_details\"" in it.second } }
        return got
    }

    private fun campaign(id: String, sender: String = "cms") = """{"action":"publish_campaign","sender":"$sender","data":{
        "success":true,"message":"","playerCampaigns":[{"playback_type":"publish_campaign","campaign_id":"$id",
        "campaign_name":"$id","resolution":{"width":1920,"height":1080},"campaign_schedule":{"always_play":true,"period":null},
        "campaign_settings":{"transition":"none","duration":"30","loop":true},"is_paused":false,"zones":[{"id":1,"x":0,"y":0,
        "width":1920,"height":1080,"mediaItems":[{"id":"m-$id","mediaType":"text","mediaUrl":"","settings":{"duration":30,
        "other_media_default_volume":0,"is_paused":false,"text":"text of $id"}}]}]}]}}"""

    @Test
    fun unpairedPlayerShowsTheBackEndsCodeUntilPaired() {
        TestHost.fresh()
        TestHost.answer("player/connection.json", """{"player_code":"$code","platform":"android","paired":false,
            "mac_addresses":"","settings":{},"player_name":"","update_playlist":""}""")
        runner.launch()
        await(20000) { shows(ParingFragment::class.java) }
        assertTrue(runner.screen(), code.toCharArray().joinToString(" ") in runner.screen())
        assertEquals(code, prefs.getString("device.details.code", null))
        // Paired in the back end: the next ask (every 10 s while unpaired) moves the screen on.
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
        await(15000) { shows(NoContentFragment::class.java) }
    }

    @Test
    fun presenceOnlineWhileConnectedAndRetainedOfflineAfterStop() {
        TestHost.fresh()
        val status = TestHost.listen("$code/player_status")
        startPaired()
        await(5000) { status.any { "\"online\"" in it.second } }
        runner.stop()
        Thread.sleep(1000)
        // A listener that comes later gets the retained status: offline.
        val later = TestHost.listen("$code/player_status")
        await(5000) { later.lastOrNull()?.second?.contains("\"offline\"") == true }
    }

    @Test
    fun publishCampaignIsStoredAndShown() {
        TestHost.fresh()
        startPaired()
        TestHost.send(code, campaign("c-pub"))
        await(10000) { shows(TextFragment::class.java) }
        assertTrue("text of c-pub" in runner.screen())
        assertTrue("\"c-pub\"" in prefs.getString("device.details.playlist", "")!!)
    }

    @Test
    fun actionDeleteClearsThePlaylist() {
        TestHost.fresh()
        prefs.edit().putString("device.details.playlist", campaign("c-del")).commit()
        startPaired()
        await(5000) { shows(TextFragment::class.java) }
        // The player was deleted in the back end: it answers unpaired from now on.
        TestHost.answer("player/connection.json", """{"player_code":"$code","platform":"android","paired":false,
            "mac_addresses":"","settings":{},"player_name":"","update_playlist":""}""")
        TestHost.send(code, """{"action":"action_delete","sender":"cms"}""")
        await(10000) { prefs.getString("device.details.playlist", null) == "" }
        await(10000) { shows(ParingFragment::class.java) }
    }

    @Test
    fun actionStopPlayerShowsTheStoppedScreenWithItsReason() {
        TestHost.fresh()
        startPaired()
        TestHost.answer("player/connection.json", """{"player_code":"$code","platform":"android","paired":false,
            "mac_addresses":"","settings":{},"player_name":"","update_playlist":"","action":"action_stop_player","reason":"demo_expired"}""")
        TestHost.send(code, """{"action":"action_stop_player","sender":"cms"}""")
        await(10000) { shows(StoppedFragment::class.java) }
        assertTrue(runner.screen(), "Demo expired" in runner.screen())
    }

    @Test
    fun settingsChangeIsAppliedAndReported() {
        TestHost.fresh()
        val got = startPaired("""{"volume":40,"configuration_revision":1}""")
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code, """{"volume":70,"configuration_revision":2}"""))
        TestHost.send(code, """{"action":"action_setup_player","sender":"cms"}""")
        await(10000) { got.any { "\"settings_applied\"" in it.second && "\"revision\":2" in it.second } }
        assertEquals(70, PlayerConfig.current.volume)
        assertTrue(runner.screen(), shows(NoContentFragment::class.java))
    }

    @Test
    fun selfEchoAndRetainedRemoteCommandsAreDropped() {
        TestHost.fresh()
        val suLog = File(System.getenv("BRIVATIX_SU_LOG"))
        // Left on the broker before the player subscribes: delivered to it as retained.
        TestHost.send("$code/remote/v2/command", """{"action":"click","x":4241,"y":1,"sender":"cms"}""", retained = true)
        startPaired()
        TestHost.send(code, campaign("c-echo", sender = "android"))
        TestHost.send("$code/remote/v2/command", """{"action":"click","x":4242,"y":2,"sender":"cms"}""")
        await(10000) { suLog.isFile && "input tap 4242.0 2.0" in suLog.readText() }
        assertFalse("input tap 4241.0" in suLog.readText())
        assertEquals("", prefs.getString("device.details.playlist", ""))
    }

    @Test
    fun reconnectsAfterTheBrokerGoesAway() {
        TestHost.fresh()
        var (broker, url) = AppRunner.startBroker()
        // MqttClientHelper reads the broker URL at each connect attempt.
        System.setProperty("brivatix.broker.url", url)
        try {
            TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
            val first = listen(url, "$code/player_status")
            runner.launch()
            await(20000) { first.any { "\"online\"" in it.second } }
            broker.destroyForcibly().waitFor()
            runner.run(1500)
            broker = restartBroker(url)
            val status = listen(url, "$code/player_status")
            val details = listen(url, code)
            // Back: presence online again, and commands are taken (subscribed again on the new broker).
            await(30000) { details.any { "\"player_details\"" in it.second } }
            assertTrue("$status", status.any { "\"online\"" in it.second })
            Backend.send(url, code, campaign("c-back"))
            await(10000) { "\"c-back\"" in prefs.getString("device.details.playlist", "")!! }
        } finally {
            System.setProperty("brivatix.broker.url", TestHost.brokerUrl)
            broker.destroy()
        }
    }

    private fun listen(url: String, topic: String): MutableList<Pair<String, String>> {
        val got = CopyOnWriteArrayList<Pair<String, String>>()
        runCatching {
            val client = MqttClient(url, "test-" + System.nanoTime(), MemoryPersistence())
            client.connect(MqttConnectOptions().apply { isCleanSession = true })
            client.subscribe(topic, 1, IMqttMessageListener { t, m -> got += t to String(m.payload) })
        }
        return got
    }

    /** Starts mosquitto again on the port of [url]. */
    private fun restartBroker(url: String): Process {
        val port = url.substringAfterLast(':')
        val bin = listOf("/usr/sbin/mosquitto", "/usr/bin/mosquitto").firstOrNull { File(it).canExecute() } ?: "mosquitto"
        val p = ProcessBuilder(bin, "-p", port).redirectErrorStream(true)
            .redirectOutput(File(System.getProperty("java.io.tmpdir"), "mosquitto-$port.log")).start()
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline &&
            runCatching { java.net.Socket("127.0.0.1", port.toInt()).close() }.isFailure) Thread.sleep(50)
        return p
    }
}
