/*
 * Maps an HTTP status to the reply outcome.
 */
package com.brivatix.ai.data.kiosk

/**
 * Outcome of sending an approval reply, derived from the HTTP status:
 * 2xx is sent, 404/409 means the request is gone, anything else failed.
 */
enum class KioskApprovalSend {
    SENT,
    GONE,
    FAILED;

    companion object {
        /**
         * A null status, meaning no response, falls through to FAILED.
         */
        fun of(statusCode: Int?): KioskApprovalSend = when (statusCode) {
            in 200..299 -> SENT
            404, 409 -> GONE
            else -> FAILED
        }
    }
}
