/*
 * Wraps the player information request in a suspend extension that turns the response body into
 * text.
 */
package com.brivatix.ai.data.service

/** Sends the player information request and returns the raw response body as a string (null if missing). */
internal suspend fun MqttClientService.fetchRawResponse(): String? {
    val body = createRequestBody()
    var rawResponse: String? = null
    val response = sendPlayerInformationRequest(body)
    if (response != null) {
        // A null response or a null body leaves rawResponse null; otherwise the body object's
        // toString() result is returned.
        val res = response.body()?.toString()
        if (res != null) {
            rawResponse = res
        }
    }
    return rawResponse
}
