package com.brivatix.ai.remote

import com.brivatix.ai.AppRunner
import com.brivatix.ai.data.remote.RemoteCrypto
import com.brivatix.ai.data.service.MqttClientService
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ProjectedScreen
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

/**
 * Remote view: after the user allowed screen capture on the player, a viewer's session
 * (its key wrapped for the device) streams sealed frames of the screen at the chosen resolution
 * and stops on command. Root capture gives no image (the su stand-in runs nothing), so the frames
 * come from the MediaProjection; the screen is Robolectric's, 960x540 here.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProjectedScreen::class, ProjectedScreen.ScreenImage::class], qualifiers = "w960dp-h540dp")
class RemoteViewTest {
    private val runner = AppRunner()
    private val player = RemotePlayer(runner, "RV" + System.nanoTime().toString(36).uppercase().takeLast(6))

    @After fun tearDown() = runner.stop()

    @Test
    fun sessionStreamsSealedFramesAtTheChosenResolutionAndStopsOnCommand() {
        player.start().grantScreenCapture()
        val code = player.code
        // A device whose su grants root: capture starts with `screencap`, which gives no image here
        // (the su stand-in runs nothing), so the service falls back to the granted projection.
        (runner.services.getValue(MqttClientService::class.java.name).get() as MqttClientService).rooted = true
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val stream = "stream-" + code
        player.send(JSONObject().put("action", "start_remote_view").put("stream_id", stream).put("key", wrapForDevice(key)).toString())
        val frames = { player.messages("$code/remote/v2/frame").map { open(it, key, stream) } }
        val events = { player.messages("$code/remote/v2/event").map { open(it, key, stream) } }
        assertTrue("frames", runner.until(8000) { frames().size >= 2 })
        assertTrue(player.shell().toString(), player.shell().any { it.startsWith("screencap -p ") })
        assertEquals("remote_view_ready", events().first().getString("action"))
        val low = frames().last()
        assertEquals("remote_frame", low.getString("action"))
        assertEquals(true, low.getBoolean("player_foreground"))
        assertEquals(640 to 360, size(low))

        player.send("""{"action":"high_res"}""")
        runner.run(1000)
        val seen = frames().size
        assertTrue(runner.until(5000) { frames().size > seen })
        // HIGH allows 1920 px, but a frame is never enlarged beyond the screen.
        assertEquals(960 to 540, size(frames().last()))

        player.send("""{"action":"stop_remote_view"}""")
        assertTrue(runner.until(3000) { events().any { it.getString("action") == "remote_view_stopped" } })
        assertEquals("stopped_by_viewer", events().last().getString("reason"))
        runner.run(300)
        val after = frames().size
        runner.run(1500)
        assertEquals("no frames after stop", after, frames().size)
    }

    private val device by lazy {
        KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(RemoteCrypto(runner.app).publicKey())))
    }

    private fun wrapForDevice(key: ByteArray): String {
        val public = device
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(Cipher.ENCRYPT_MODE, public)
        return Base64.getEncoder().encodeToString(cipher.doFinal(key))
    }

    /** Opens a `sealed_v2` message with the session key, as the viewer does. */
    private fun open(sealed: String, key: ByteArray, stream: String): JSONObject {
        val box = JSONObject(sealed)
        assertEquals("sealed_v2", box.getString("action"))
        assertEquals(stream, box.getString("stream_id"))
        val signed = Signature.getInstance("SHA256withRSA").apply {
            initVerify(device); update("$stream\n${box.getString("iv")}\n${box.getString("data")}".toByteArray())
        }
        assertTrue("signed by the device", signed.verify(Base64.getDecoder().decode(box.getString("signature"))))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, Base64.getDecoder().decode(box.getString("iv"))))
        cipher.updateAAD(stream.toByteArray())
        return JSONObject(String(cipher.doFinal(Base64.getDecoder().decode(box.getString("data")))))
    }

    private fun size(frame: JSONObject): Pair<Int, Int> =
        ImageIO.read(Base64.getDecoder().decode(frame.getString("data")).inputStream()).let { it.width to it.height }
}
