package com.brivatix.ai.remote

import com.brivatix.ai.data.mqtt.InputAction
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.remote.RemoteControl
import com.brivatix.ai.data.remote.RemoteCrypto
import com.brivatix.ai.data.remote.RemoteInput
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.KeyFactory
import java.security.SecureRandom
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** The rules remote commands are read by: names, the shell commands built, envelopes. */
@RunWith(RobolectricTestRunner::class)
class RemoteCommandRulesTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun commandNamesAndTheShellCommandsBuiltFromThem() {
        assertEquals(InputAction.PRESS_BACK, InputAction.fromString("press_back"))
        assertEquals(InputAction.SEND_TEXT, InputAction.fromString("SEND_Text"))
        assertEquals(InputAction.UNKNOWN, InputAction.fromString("press_back "))
        assertEquals(InputAction.UNKNOWN, InputAction.fromString(""))

        assertEquals("input tap 12.5 3.0", InputAction.getClick(JSONObject("""{"x":"12.5","y":3}""")))
        assertEquals("input tap -1.0 -1.0", InputAction.getClick(JSONObject("{}")))
        assertEquals("input swipe 10.0 20.0 10.0 -1.0",
            InputAction.getScroll(JSONObject("""{"hold":{"x":10,"y":20},"release":{"x":10}}""")))
        assertThrows(JSONException::class.java) { InputAction.getScroll(JSONObject("""{"hold":{"x":1,"y":2}}""")) }
        assertThrows(JSONException::class.java) { InputAction.getText(JSONObject("{}")) }

        // Text stays one single-quoted word for the shell: spaces as %s, quotes closed and
        // reopened, control characters dropped.
        assertEquals("input text 'a%sb'", RemoteInput.rootText("a b"))
        assertEquals("input text 'it'\\''s'", RemoteInput.rootText("it's"))
        assertEquals("input text ';%sreboot'", RemoteInput.rootText("; reboot\n"))
        assertEquals("input text 'xy'", RemoteInput.rootText("x\ty\u0007"))
    }

    @Test
    fun commandEnvelopesOpenOnlyWithTheDeviceKey() {
        val control = RemoteControl(app, MqttClientHelper(app)) { "RULES" }
        assertEquals("press_home", control.readCommand("""{"action":"press_home"}""").getString("action"))

        val envelope = envelope("""{"action":"click","data":{"x":5,"y":6}}""")
        assertEquals("input tap 5.0 6.0", InputAction.getClick(control.readCommand("""{"envelope":"$envelope"}""").getJSONObject("data")))
        val altered = JSONObject(String(Base64.getDecoder().decode(envelope))).apply {
            put("ciphertext", Base64.getEncoder().encodeToString(ByteArray(40)))
        }
        assertThrows(Exception::class.java) {
            control.readCommand(JSONObject().put("envelope", Base64.getEncoder().encodeToString(altered.toString().toByteArray())).toString())
        }
    }

    /** A command sealed for this device as the viewer seals it: AES-GCM under a key wrapped for the device. */
    private fun envelope(command: String): String {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val device = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.getDecoder().decode(RemoteCrypto(app).publicKey())))
        val wrap = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").apply { init(Cipher.ENCRYPT_MODE, device) }
        val seal = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)) }
        val b64 = Base64.getEncoder()
        return b64.encodeToString(JSONObject().put("key", b64.encodeToString(wrap.doFinal(key))).put("iv", b64.encodeToString(iv))
            .put("ciphertext", b64.encodeToString(seal.doFinal(command.toByteArray()))).toString().toByteArray())
    }
}
