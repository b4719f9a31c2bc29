/*
 * Builds presence payloads tied to a session id. The offline will records when the session
 * connected, and the online beat records the current time.
 */
package com.brivatix.ai.data.mqtt

import org.json.JSONObject
import java.util.UUID

object PresenceStatus {
    const val BEAT_MS = 30 * 1000L

    fun offlineWill(sessionId: String, connectedAtMs: Long): JSONObject = JSONObject().put("status", "offline").put("session", sessionId).put("connected_at", connectedAtMs)

    /**
     * Keeps the first 16 of the UUID's 32 hex characters.
     */
    fun newSession(): String = UUID.randomUUID().toString().replace("-", "").take(16)

    fun online(sessionId: String, nowMs: Long): JSONObject = JSONObject().put("status", "online").put("session", sessionId).put("ts", nowMs)
}
