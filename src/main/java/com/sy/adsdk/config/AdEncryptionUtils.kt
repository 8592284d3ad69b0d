package com.sy.adsdk.config

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Hashing and the AES cipher of the SDK's messages: AES/CBC/PKCS5Padding under the MD5 of the
 * key text, a random IV put before the cipher text. encrypt gives Base64 text, sign hex text.
 */
object AdEncryptionUtils {
    private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
    private val random = SecureRandom()

    fun md5(text: String?): String = hex(md5Bytes(text ?: ""))

    fun encrypt(data: String, key: String?): String =
        Base64.encodeToString(encryptBytes(data.toByteArray(Charsets.UTF_8), key), Base64.NO_WRAP)

    fun sign(data: String, key: String?): String = hex(encryptBytes(data.toByteArray(Charsets.UTF_8), key))

    /** The text decrypted from Base64 ([base64]) or hex cipher text; "" when it can't be. */
    fun decrypt(text: String?, key: String?, base64: Boolean): String =
        decryptToBytes(text, key, base64)?.toString(Charsets.UTF_8) ?: ""

    fun decryptToBytes(text: String?, key: String?, base64: Boolean): ByteArray? {
        if (text.isNullOrEmpty()) return null
        return try {
            val bytes = if (base64) Base64.decode(text, Base64.NO_WRAP) else unhex(text)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, keySpec(key), IvParameterSpec(bytes, 0, 16))
            cipher.doFinal(bytes, 16, bytes.size - 16)
        } catch (e: Throwable) {
            Logger.error(e)
            null
        }
    }

    /** The server address that the setting gives for this text as written, "" when none. */
    fun base64Decode(text: String): String = SdkConfigHolder.serverUrls[text] ?: ""

    /** The server address that the setting gives under [key], "" when none. */
    fun getBaseUrl(key: String): String = SdkConfigHolder.serverUrls[key] ?: ""

    private fun encryptBytes(data: ByteArray, key: String?): ByteArray {
        val iv = ByteArray(16).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, keySpec(key), IvParameterSpec(iv))
        return iv + cipher.doFinal(data)
    }

    private fun keySpec(key: String?) = SecretKeySpec(md5Bytes(key ?: ""), "AES")

    private fun md5Bytes(text: String): ByteArray =
        MessageDigest.getInstance("MD5").digest(text.toByteArray(Charsets.UTF_8))

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun unhex(text: String) = ByteArray(text.length / 2) { text.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
