/*
 * Builds kiosk-runtime URLs and JSON request bodies as strings. The base is concatenated as given,
 * so it must end with a slash, and every path or query value passes through enc.
 */
package com.brivatix.ai.data.kiosk

import java.net.URLEncoder

import org.json.JSONObject

/** Backend kiosk-approval request builders. */
object KioskApi {

    /**
     * Turns URLEncoder's form-style plus for a space into %20; a literal plus is already %2B by
     * then, so only spaces change.
     */
    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /** Status endpoint for one version on this player. */
    fun statusUrl(base: String, versionId: String, playerCode: String): String =
        "${base}kiosk-runtime/${enc(versionId)}/status?player=${enc(playerCode)}"

    fun statusBody(state: String): String =
        JSONObject().put("state", state).put("sessionActive", false).toString()

    /** Approval endpoint for one request on this player. */
    fun approvalUrl(base: String, requestId: String, playerCode: String): String =
        "${base}kiosk-runtime/approvals/${enc(requestId)}?player=${enc(playerCode)}"

    fun approvalBody(approve: Boolean): String =
        JSONObject().put("decision", if (approve) "approve" else "decline").toString()
}
