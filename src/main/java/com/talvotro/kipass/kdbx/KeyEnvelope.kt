package com.talvotro.kipass.kdbx

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

object KeyEnvelope {
    class EnvelopeException(message: String) : Exception(message)

    private const val VERSION = 1
    private const val SALT_LEN = 32
    private const val NONCE_LEN = 12
    private const val INFO = "kipass.keyenvelope.v1"

    /**
     * Each seal uses a fresh random salt, so the AES-256 key differs per blob even for the same
     * factor material.
     */
    private fun deriveKey(material: ByteArray, salt: ByteArray): ByteArray {
        val gen = HKDFBytesGenerator(SHA256Digest())
        gen.init(HKDFParameters(material, salt, INFO.toByteArray(Charsets.UTF_8)))
        val out = ByteArray(32)
        gen.generateBytes(out, 0, 32)
        return out
    }

    // Layout: version (1 byte) | salt | nonce | ciphertext with GCM tag
    fun seal(secret: ByteArray, factorMaterial: ByteArray): ByteArray {
        val salt = Crypto.randomBytes(SALT_LEN)
        val nonce = Crypto.randomBytes(NONCE_LEN)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(deriveKey(factorMaterial, salt), "AES"), GCMParameterSpec(128, nonce))
        val ctTag = cipher.doFinal(secret)
        // Example: 1 version byte plus 32 salt, 12 nonce and a 16-byte tag gives 61 bytes plus the
        // secret's length.
        val out = ByteArray(1).also { out -> for (i in 0 until 1) { out[i] = VERSION.toByte() } } + salt + nonce + ctTag
        return out
    }

    fun open(blob: ByteArray, factorMaterial: ByteArray): ByteArray {
        // Requires at least one byte after the header, so a blob holding only the 45 header bytes
        // is rejected before decryption.
        if (blob.size <= 1 + SALT_LEN + NONCE_LEN || (blob[0].toInt() and 0xFF) != VERSION) throw EnvelopeException("malformed")
        val salt = blob.copyOfRange(1, 1 + SALT_LEN)
        val nonce = blob.copyOfRange(1 + SALT_LEN, 1 + SALT_LEN + NONCE_LEN)
        val ctTag = blob.copyOfRange(1 + SALT_LEN + NONCE_LEN, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(deriveKey(factorMaterial, salt), "AES"), GCMParameterSpec(128, nonce))
        // A wrong key and altered data both fail GCM tag verification and cannot be told apart, so
        // one message covers both.
        return try { cipher.doFinal(ctTag) } catch (e: Exception) { throw EnvelopeException("badKeyOrTampered") }
    }
}
