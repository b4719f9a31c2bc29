/*
 * Keeps one RSA key pair per device and uses it to recover AES keys wrapped for this device, to
 * sign strings, and to seal JSON messages with AES-GCM. The pair is loaded or created lazily on
 * first use of any public method. It is stored as a JSON file in no-backup storage, with shared
 * preferences read as a fallback source and cleared once the file is written. seal takes a key the
 * caller obtained from unwrap, while openEnvelope unwraps its own key from inside the envelope.
 */
package com.brivatix.ai.data.remote

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64
import java.io.File
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONObject

/**
 * Per device RSA identity plus the key-wrap / signing primitives used for
 * remote sessions. Private material is kept in app-private storage.
 */
class RemoteCrypto(context: Context) {
    private val prefs = context.getSharedPreferences("remote_crypto", Context.MODE_PRIVATE)
    /**
     * noBackupFilesDir keeps this file out of Android's automatic backups.
     */
    private val keyFile = File(context.noBackupFilesDir, "remote-encryption-key.json")

    /**
     * Kotlin's default lazy is synchronized, so concurrent first callers share one load or
     * generation. If the initializer throws, nothing is cached and the next access runs it again.
     */
    private val pair: KeyPair by lazy {
        val existing = if (keyFile.exists()) JSONObject(keyFile.readText()) else null
        val private = existing?.optString("private") ?: prefs.getString("private", null)
        val public = existing?.optString("public") ?: prefs.getString("public", null)
        // A missing or blank half causes a whole new pair to be generated, not just the missing
        // half.
        val generated = if (private.isNullOrBlank() || public.isNullOrBlank()) {
            val generator = KeyPairGenerator.getInstance("RSA")
            generator.initialize(2048)
            generator.generateKeyPair()
        } else {
            val factory = KeyFactory.getInstance("RSA")
            KeyPair(
                factory.generatePublic(X509EncodedKeySpec(Base64.decode(public, Base64.DEFAULT))),
                factory.generatePrivate(PKCS8EncodedKeySpec(Base64.decode(private, Base64.DEFAULT)))
            )
        }
        if (!keyFile.exists()) {
            // Write to a temporary file, then rename, so a partial write never
            // replaces the key file.
            val temporary = File(keyFile.parentFile, "remote-encryption-key.tmp")
            temporary.writeText(
                JSONObject()
                    .put("private", encoded(generated.private.encoded))
                    .put("public", encoded(generated.public.encoded))
                    .toString()
            )
            if (!temporary.renameTo(keyFile)) {
                throw IllegalStateException("Cannot persist device encryption identity")
            }
            // commit writes synchronously, and the preferences are cleared only after the rename
            // has succeeded.
            prefs.edit().clear().commit()
        }
        generated
    }

    fun publicKey(): String = encoded(pair.public.encoded)

    /**
     * Expects Base64 of RSA-OAEP ciphertext made with this device's public key. Decryption
     * failures propagate as exceptions.
     */
    fun unwrap(wrapped: String): ByteArray {
        val cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding")
        cipher.init(Cipher.DECRYPT_MODE, pair.private)
        val key = cipher.doFinal(Base64.decode(wrapped, Base64.DEFAULT))
        // Only a 32-byte result, an AES-256 key, is accepted; any other length throws
        // IllegalArgumentException.
        require(key.size == 32)
        return key
    }

    fun seal(json: JSONObject, key: ByteArray, stream: String): JSONObject {
        // Each message gets a fresh random 12-byte IV, because GCM must never repeat an IV under
        // the same key.
        val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, iv)
        )
        // The stream id is authenticated but not encrypted, so the receiver must supply the same
        // id or the tag check fails.
        cipher.updateAAD(stream.toByteArray())
        val data = cipher.doFinal(json.toString().toByteArray())
        val encodedIv = encoded(iv)
        val encodedData = encoded(data)
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(pair.private)
            // The signature covers the stream id, IV and ciphertext joined by newlines, all
            // exactly as they appear in the returned object.
            update("$stream\n$encodedIv\n$encodedData".toByteArray())
            encoded(sign())
        }
        return JSONObject()
            .put("signature", signature)
            .put("action", "sealed_v2")
            .put("sender", "android")
            .put("stream_id", stream)
            .put("iv", encodedIv)
            .put("data", encodedData)
    }

    /**
     * Input is Base64 of a JSON object with key, iv and ciphertext fields. No AAD is used here,
     * and a wrong key or altered data makes doFinal throw.
     */
    fun openEnvelope(encoded: String): JSONObject {
        val envelope = JSONObject(String(Base64.decode(encoded, Base64.DEFAULT)))
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(unwrap(envelope.getString("key")), "AES"),
            GCMParameterSpec(128, Base64.decode(envelope.getString("iv"), Base64.DEFAULT))
        )
        return JSONObject(
            String(cipher.doFinal(Base64.decode(envelope.getString("ciphertext"), Base64.DEFAULT)))
        )
    }

    fun sign(data: String): String {
        val signature = Signature.getInstance("SHA256withRSA")
        signature.initSign(pair.private)
        signature.update(data.toByteArray())
        return encoded(signature.sign())
    }

    /**
     * NO_WRAP keeps each value on one line, so the newline-joined signed text has exactly three
     * lines.
     */
    private fun encoded(bytes: ByteArray) =
        Base64.encodeToString(bytes, Base64.NO_WRAP)
}
