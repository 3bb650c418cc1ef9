package com.talvotro.kipass.kdbx

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Pure, dependency-free helpers for building WebAuthn (passkey) binary structures, including
 * the minimal CBOR encoding they need.
 */
object WebAuthn {

    // Authenticator-data flag bits.
    const val FLAG_USER_PRESENT = 0x01
    /**
     * Bit values follow the WebAuthn authenticator-data flags byte; bits 0x02, 0x20 and 0x80 are
     * not defined here.
     */
    const val FLAG_USER_VERIFIED = 0x04
    const val FLAG_BACKUP_ELIGIBLE = 0x08
    const val FLAG_BACKUP_STATE = 0x10
    const val FLAG_ATTESTED_DATA = 0x40
    /**
     * 0x08 or 0x10 = 0x18: marks the credential both eligible for backup and currently backed up.
     */
    const val FLAGS_BACKED_UP = FLAG_BACKUP_ELIGIBLE or FLAG_BACKUP_STATE

    /**
     * Authenticator data: `SHA-256(rpId) ‖ flags(1) ‖ signCount(4, big-endian) ‖ [attestedCredentialData]`.
     * [attestedCredentialData] is present only for the registration (`AT` flag) ceremony.
     */
    fun authenticatorData(
        rpId: String,
        flags: Int,
        signCount: Int = 0,
        attestedCredentialData: ByteArray? = null,
    ): ByteArray {
        val out = ArrayList<Byte>()
        MessageDigest.getInstance("SHA-256").digest(rpId.toByteArray()).forEach { out += it }
        // Only the low 8 bits of flags are kept.
        out += flags.toByte()
        // Big-endian split: signCount 258 gives bytes 00 00 01 02.
        out += ((signCount ushr 24) and 0xFF).toByte(); out += ((signCount ushr 16) and 0xFF).toByte()
        out += ((signCount ushr 8) and 0xFF).toByte(); out += (signCount and 0xFF).toByte()
        attestedCredentialData?.forEach { out += it }
        return out.toByteArray()
    }

    /**
     * Attested credential data (appended to authenticator data at registration):
     * `AAGUID(16) ‖ credentialIdLength(2, big-endian) ‖ credentialId ‖ credentialPublicKey(COSE)`.
     */
    fun attestedCredentialData(aaguid: ByteArray, credentialId: ByteArray, coseKey: ByteArray): ByteArray {
        val out = ArrayList<Byte>()
        (if (aaguid.size == 16) aaguid else ByteArray(16)).forEach { out += it }
        val len = credentialId.size
        // Only the low 16 bits of the length are written, so an id of 65536 bytes or more would
        // encode the wrong length.
        out += ((len ushr 8) and 0xFF).toByte(); out += (len and 0xFF).toByte()
        credentialId.forEach { out += it }
        coseKey.forEach { out += it }
        return out.toByteArray()
    }

    /**
     * The `none` attestation object, returned as the authenticator response's `attestationObject`:
     * `{ "fmt": "none", "attStmt": {}, "authData": <authData> }` — CBOR map with exactly 3 pairs.
     */
    fun attestationObjectNone(authData: ByteArray): ByteArray {
        val out = ArrayList<Byte>()
        // 0xA3 is CBOR major type 5 (map) with count 3, so exactly three key/value pairs must
        // follow.
        out += 0xA3.toByte()                 // map(3)
        out += cborText("fmt").toList(); out += cborText("none").toList()
        out += cborText("attStmt").toList(); out += 0xA0.toByte()   // {}
        out += cborText("authData").toList(); out += cborBytes(authData).toList()
        return out.toByteArray()
    }

    /** A fresh random credential id (32 bytes by default). */
    fun randomCredentialId(length: Int = 32): ByteArray = ByteArray(length).also { SecureRandom().nextBytes(it) }

    // --- minimal CBOR text/bytes header helpers ---
    private fun cborText(s: String): ByteArray = cborHeader(0x60, s.toByteArray().size) + s.toByteArray()
    /**
     * 0x40 is CBOR major type 2 (byte string); text uses 0x60, major type 3.
     */
    private fun cborBytes(d: ByteArray): ByteArray = cborHeader(0x40, d.size) + d
    /**
     * Length encoding: below 24 fits in the initial byte; 24, 25 and 26 mean 1, 2 and 4 length
     * bytes follow. For example 37 bytes gives 0x58 0x25.
     */
    private fun cborHeader(major: Int, n: Int): ByteArray = when {
        n < 24 -> byteArrayOf((major or n).toByte())
        n < 256 -> byteArrayOf((major or 24).toByte(), n.toByte())
        n < 65536 -> byteArrayOf((major or 25).toByte(), ((n ushr 8) and 0xFF).toByte(), (n and 0xFF).toByte())
        else -> byteArrayOf(
            (major or 26).toByte(), ((n ushr 24) and 0xFF).toByte(), ((n ushr 16) and 0xFF).toByte(),
            ((n ushr 8) and 0xFF).toByte(), (n and 0xFF).toByte(),
        )
    }
}
