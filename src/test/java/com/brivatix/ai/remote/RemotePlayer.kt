package com.brivatix.ai.remote

import android.app.Activity
import android.content.Intent
import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import com.brivatix.ai.data.service.MqttClientService
import com.brivatix.ai.ui.player.PlayerActivity
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import standin.ProjectedScreen
import java.io.File

/**
 * A paired player started as Android starts it, for the remote tests: the back end answers its
 * record, the test plays the user at the system's screen-capture consent screen, and the device
 * stand-in's su log tells which shell commands reached the device.
 */
internal class RemotePlayer(val runner: AppRunner, val code: String) {
    /** Everything the player publishes on its topics. */
    lateinit var published: MutableList<Pair<String, String>>
    private var consentRequest: ShadowActivity.IntentForResult? = null
    private val suLog = File(System.getenv("BRIVATIX_SU_LOG"))
    private val suMark = if (suLog.exists()) suLog.readLines().size else 0

    /** Starts the app and waits until its link is up (it publishes its details after subscribing). */
    fun start(): RemotePlayer = apply {
        // Kept across tests in one JVM: the consent of an earlier test is not this player's.
        MqttClientService.mediaProjectionApiPermissions = false
        TestHost.fresh()
        TestHost.answer("player/connection.json", TestHost.pairedPlayer(code))
        published = TestHost.listen("$code/#")
        runner.launch()
        assertTrue("link up", runner.until(20000) { published.any { "\"player_details\"" in it.second } })
        runner.run(300)
    }

    /** Allows screen capture when the player asks the system for it (3 s after it starts). */
    fun grantScreenCapture() {
        assertTrue("consent asked", runner.until(6000) { consentAsked() })
        val player = runner.front as PlayerActivity
        shadowOf(player).receiveResult(consentRequest!!.intent, Activity.RESULT_OK, ProjectedScreen.consent())
        consentRequest = null
        runner.run(300)
    }

    /** The consent the player's activity hands the service, again (the user allowed capture once more). */
    fun grantScreenCaptureAgain() {
        runner.front!!.startService(Intent(runner.app, MqttClientService::class.java)
            .putExtra("data", ProjectedScreen.consent()).putExtra("result_code", Activity.RESULT_OK))
        runner.run(300)
    }

    private fun consentAsked(): Boolean {
        val player = runner.front as? PlayerActivity ?: return false
        while (consentRequest == null) {
            val next = shadowOf(player).nextStartedActivityForResult ?: break
            if (next.intent.component?.className?.endsWith("MediaProjectionPermissionActivity") == true) consentRequest = next
        }
        return consentRequest != null
    }

    fun send(payload: String, topic: String = "$code/remote/v2/command") = TestHost.send(topic, payload)

    /** Shell commands the device's root shell got since this player was made. */
    fun shell(): List<String> = if (suLog.exists()) suLog.readLines().drop(suMark).map { it.substringAfter('\t') } else emptyList()

    fun messages(topic: String) = published.filter { it.first == topic }.map { it.second }
}
