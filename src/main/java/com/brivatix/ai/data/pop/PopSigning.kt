/*
 * Computes Proof-of-Play signatures: the hex key is decoded to raw bytes, then timestamp, player
 * code and payload are joined into one UTF-8 message. HMAC-SHA256 over that message is returned as
 * lowercase hex. A plain SHA-256 hex digest is also offered.
 */
package com.brivatix.ai.data.pop

import java.security.MessageDigest

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Pure, Android-independent crypto core for Proof-of-Play.
 *
 *   message   = "<tsMs>.<playerCode>.<payload>"
 *   signature = hex(HMAC-SHA256(keyBytes, message))
 *
 * Kept free of any Android type so it can run on the plain JVM.
 */
object PopSigning {

    /**
     * Accepts exactly 64 hex digits of either case, which hexToBytes turns into a 32-byte key;
     * null fails.
     */
    fun isValidKey(key: String?): Boolean = key != null && HEX_KEY.matches(key)

    fun sha256Hex(bytes: ByteArray): String =
        toHex(MessageDigest.getInstance("SHA-256").digest(bytes))

    fun sign(keyHex: String, tsMs: Long, playerCode: String, payload: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(hexToBytes(keyHex), "HmacSHA256"))
        // Fields are joined with dots in a fixed order, so tsMs 1000, playerCode "A1" and payload
        // "x" sign the bytes of "1000.A1.x".
        val message = "$tsMs.$playerCode.$payload".toByteArray(Charsets.UTF_8)
        return toHex(mac.doFinal(message))
    }

    /** Hex decoding. @Throws IllegalArgumentException on odd-length hex. */
    fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "odd hex length" }
        return ByteArray(hex.length / 2) { i ->
            ((Character.digit(hex[i * 2], 16) shl 4) or Character.digit(hex[i * 2 + 1], 16)).toByte()
        }
    }

    fun toHex(bytes: ByteArray): String {
        val sb = StringBuilder(bytes.size * 2)
        for (b in bytes) {
            // Masking makes the byte unsigned, so byte -1 becomes 255 and emits "ff".
            val v = b.toInt() and 0xFF
            sb.append(HEX[v ushr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private val HEX_KEY = Regex("^[0-9a-fA-F]{64}$")
    private val HEX = "0123456789abcdef".toCharArray()
}
