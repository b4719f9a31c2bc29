package com.brivatix.ai.data.remote

import android.content.Context
import android.util.Log
import com.brivatix.ai.data.diagnostics.ConnectivityHistory
import com.brivatix.ai.data.mqtt.MqttClientHelper
import com.brivatix.ai.data.screencapture.RemoteViewMode
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Bounded maximum decoded wire frame size, in bytes.
 */
const val MAX_FRAME_BYTES = 1_000_000

/**
 * One remote-view session over MQTT. Commands arrive on `<code>/remote/v2/command` (plain JSON, or
 * an `envelope` that [RemoteCrypto.openEnvelope] opens). Events go to `<code>/remote/v2/event`
 * and frames to `<code>/remote/v2/frame`. Once a command carries a session key wrapped for this
 * device, every event and frame is sealed (`sealed_v2`) with it under the session's stream id.
 */
class RemoteControl(
    context: Context,
    private val mqtt: MqttClientHelper,
    /** The player code, which is the base topic. */
    private val playerCode: () -> String,
) {
    private val crypto = RemoteCrypto(context.applicationContext)

    @Volatile private var sessionKey: ByteArray? = null
    @Volatile var streamId: String? = null
        private set
    /** Size and quality the capture applies to each frame. */
    @Volatile var mode: RemoteViewMode = RemoteViewMode.LOW
    private val seq = AtomicLong()
    private val sent = AtomicLong()
    @Volatile private var startedAt = 0L

    /** Reads a command from the command topic, opening it when it comes as an envelope. */
    fun readCommand(payload: String): JSONObject {
        val json = JSONObject(payload)
        val envelope = json.optString("envelope")
        return if (envelope.isNotEmpty()) crypto.openEnvelope(envelope) else json
    }

    /** Starts a session from a start command: its wrapped key (if any) and stream id. */
    fun open(command: JSONObject) {
        val wrapped = command.optString("key")
        sessionKey = if (wrapped.isNotEmpty()) crypto.unwrap(wrapped) else null
        streamId = command.optString("stream_id").ifEmpty {
            UUID.randomUUID().toString().replace("-", "").take(16)
        }
        seq.set(0)
        sent.set(0)
        startedAt = System.currentTimeMillis()
    }

    /** Tells the viewer the device is ready to stream: its public key and the current mode. */
    suspend fun announce() = withContext(Dispatchers.IO) {
        event(
            JSONObject()
                .put("action", "remote_view_ready")
                .put("public_key", crypto.publicKey())
                .put("mode", mode.name.lowercase())
                .put("max_edge", mode.maxEdge)
        )
    }

    /** Ends the session, telling the viewer why, and records it in the connectivity history. */
    fun stop(reason: String) {
        event(
            JSONObject()
                .put("action", "remote_view_stopped")
                .put("reason", reason)
                .put("frames", sent.get())
        )
        if (startedAt > 0L) {
            runCatching {
                ConnectivityHistory.remoteSession(
                    mapOf(
                        "reason" to reason,
                        "frames" to sent.get().toString(),
                        "duration_ms" to (System.currentTimeMillis() - startedAt).toString(),
                    )
                )
            }
        }
        startedAt = 0L
        sessionKey = null
        streamId = null
    }

    /** Publishes one JPEG frame given as base64; a frame above [MAX_FRAME_BYTES] is dropped. */
    fun frame(base64: String, ts: Long, keyFrame: Boolean) {
        val code = playerCode()
        if (code.isBlank()) return
        if (base64.length / 4L * 3L > MAX_FRAME_BYTES) {
            Log.w(TAG, "frame of ~${base64.length / 4L * 3L} bytes dropped")
            return
        }
        val json = JSONObject()
            .put("action", "remote_frame")
            .put("stream_id", streamId ?: "")
            .put("seq", seq.incrementAndGet())
            .put("ts", ts)
            .put("key_frame", keyFrame)
            .put("format", "jpeg")
            .put("data", base64)
            .put("player_foreground", RemoteRecovery.getPlayerForeground())
        if (mqtt.publishRemoteFrame("$code/remote/v2/frame", sealed(json).toString().toByteArray())) {
            sent.incrementAndGet()
        }
    }

    private fun sealed(json: JSONObject): JSONObject {
        val key = sessionKey ?: return json.put("sender", "android")
        return crypto.seal(json, key, streamId ?: "")
    }

    private fun event(json: JSONObject) {
        val code = playerCode()
        if (code.isBlank()) return
        mqtt.publishRemoteEvent("$code/remote/v2/event", sealed(json).toString())
    }

    companion object {
        private const val TAG = "RemoteControl"
    }
}
