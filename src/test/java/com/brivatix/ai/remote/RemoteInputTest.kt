package com.brivatix.ai.remote

import com.brivatix.ai.AppRunner
import com.brivatix.ai.TestHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Remote input: each input command on `<code>/remote/v2/command` reaches the device's
 * root shell (the su stand-in) as the shell command InputAction builds. Retained copies are not
 * run again on connect: on the command topic none is, and a retained reboot is not.
 */
@RunWith(RobolectricTestRunner::class)
class RemoteInputTest {
    private val runner = AppRunner()
    private val player = RemotePlayer(runner, "RI" + System.nanoTime().toString(36).uppercase().takeLast(6))

    @After fun tearDown() {
        runner.stop()
        TestHost.send(player.code, "", retained = true)
        TestHost.send("${player.code}/remote/v2/command", "", retained = true)
    }

    @Test
    fun inputCommandsReachTheDeviceShellAsBuilt() {
        // Left on the broker before the player connects, as by an earlier session.
        TestHost.send(player.code, """{"action":"action_reboot"}""", retained = true)
        TestHost.send("${player.code}/remote/v2/command", """{"action":"click","data":{"x":1,"y":1}}""", retained = true)
        player.start()
        runner.run(1000)
        assertFalse(player.shell().toString(), "reboot" in player.shell())
        assertFalse(player.shell().toString(), "input tap 1.0 1.0" in player.shell())

        val sent = linkedMapOf(
            """{"action":"press_back"}""" to "input keyevent 4",
            """{"action":"press_home"}""" to "input keyevent 3",
            """{"action":"click","data":{"x":120,"y":340}}""" to "input tap 120.0 340.0",
            """{"action":"scroll","data":{"hold":{"x":10,"y":20},"release":{"x":10,"y":300}}}""" to "input swipe 10.0 20.0 10.0 300.0",
            """{"action":"send_text","data":{"message":"it's open"}}""" to "input text 'it'\\''s%sopen'",
            """{"action":"screen_rotate"}""" to "settings put system accelerometer_rotation 1",
            """{"action":"action_reboot"}""" to "reboot",
        )
        sent.keys.forEach { player.send(it) }
        assertTrue(player.shell().toString(), runner.until(5000) { player.shell().containsAll(sent.values) })
        assertEquals(player.shell().toString(), 1, player.shell().count { it == "reboot" })
    }
}
