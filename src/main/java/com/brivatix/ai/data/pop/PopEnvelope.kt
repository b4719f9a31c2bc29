/*
 * Builds the JSON strings sent for proof-of-play over MQTT and over HTTP. Both builders follow one
 * shape rule. With a pairing key they call signInto, which serialises the entries once through
 * contentsJson and embeds that exact string beside its signature instead of a contents array.
 * Without a key the entries go in as a structured contents tree.
 */
package com.brivatix.ai.data.pop

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject

/**
 * Envelope builders for the two delivery paths. Traffic is signed when a pairing key is present
 * (see [PopKeyStore]); without a key the unsigned shape with the structured `contents` is emitted.
 */
object PopEnvelope {
    const val ACTION = "content_proof_of_play"
    const val SENDER = "android"

    val gson: Gson = GsonBuilder().disableHtmlEscaping().create()

    /**
     * The exact `contents` payload, rendered to one JSON string. The signature is computed over
     * this string and the string is embedded verbatim in the body (`contents_json`).
     */
    fun contentsJson(entries: List<ContentPlayReport>): String = gson.toJson(entries)

    /**
     * MQTT publish body. Signed when [pairingKey] is present (adds `sender`, `ts`,
     * `contents_json` and `signature`); otherwise the unsigned shape.
     */
    fun mqttMessage(playerCode: String, entries: List<ContentPlayReport>, pairingKey: String?, ts: Long): String {
        val data = JsonObject().apply {
            addProperty("action", ACTION)
            if (pairingKey != null) {
                signInto(playerCode, contentsJson(entries), pairingKey, ts)
            } else {
                addProperty("sender", SENDER)
                add("contents", gson.toJsonTree(entries))
            }
        }
        // The unsigned MQTT shape carries action, sender and contents but no player_code.
        return gson.toJson(data)
    }

    /**
     * HTTP body. Signed when [pairingKey] is present; otherwise the unsigned shape.
     */
    fun restBody(playerCode: String, entries: List<ContentPlayReport>, pairingKey: String?, ts: Long): String {
        val data = JsonObject().apply {
            addProperty("player_code", playerCode)
            if (pairingKey != null) {
                signInto(playerCode, contentsJson(entries), pairingKey, ts)
            } else {
                // Unlike the MQTT builder, the unsigned HTTP shape adds no sender field.
                add("contents", gson.toJsonTree(entries))
            }
        }
        return gson.toJson(data)
    }

    /** Signed-shape additions shared by both paths: sender, ts, the signed string, and the signature. */
    private fun JsonObject.signInto(playerCode: String, contentsJson: String, pairingKey: String, ts: Long) {
        addProperty("sender", SENDER)
        addProperty("ts", ts)
        // Serialising the outer object escapes this text as a JSON string value, so parsing that
        // value gives back the same characters that were signed.
        addProperty("contents_json", contentsJson) // the signed bytes, verbatim
        addProperty("signature", PopSigning.sign(pairingKey, ts, playerCode, contentsJson))
    }
}
