package com.talvotro.kipass.desktop

import org.hid4java.HidDevice
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Client CTAP 2 minimal (transport HID) : makeCredential + hmac-secret. */
class Ctap(private val device: HidDevice) {
    /**
     * Broadcast channel, used only until initChannel replaces it.
     */
    private var cid = byteArrayOf(0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte())

    init { device.setNonBlocking(false) }

    fun close() { runCatching { device.close() } }

    private fun rawSend(b: ByteArray) {
        // Every HID report is exactly 64 bytes; shorter packets are zero-padded, and any excess
        // beyond 64 is dropped.
        val p = ByteArray(64); b.copyInto(p, 0, 0, minOf(b.size, 64))
        device.write(p, 64, 0.toByte())
    }
    private fun rawRecv(timeoutMs: Int = 20000): ByteArray? =
        ByteArray(64).also { val n = device.read(it, timeoutMs); if (n <= 0) return null }

    fun initChannel(): Boolean {
        val nonce = ByteArray(8).also { SecureRandom().nextBytes(it) }
        rawSend(cid + byteArrayOf(0x86.toByte(), 0x00, 0x08) + nonce)
        val r = rawRecv(2000) ?: return false
        if (r.size < 19) return false
        // The INIT response echoes the 8-byte nonce at 7..14, so the newly assigned channel id is
        // at 15..18; the nonce itself is not compared.
        cid = r.copyOfRange(15, 19); return true
    }

    fun msg(data: ByteArray): ByteArray {
        val bc = data.size
        val first = cid + byteArrayOf(0x90.toByte(), (bc shr 8).toByte(), (bc and 0xff).toByte()) +
            data.copyOfRange(0, minOf(57, bc))
        rawSend(first)
        var off = minOf(57, bc); var seq = 0
        while (off < bc) {
            // Sequence numbers are a single byte, so one message holds at most 57 + 128*59 = 7609
            // bytes before seq wraps.
            rawSend(cid + byteArrayOf(seq.toByte()) + data.copyOfRange(off, minOf(off + 59, bc)))
            off += 59; seq++
        }
        val out = ByteArrayOutputStream(); var expect = -1
        while (true) {
            val r = rawRecv() ?: throw Fido2Exception("Délai dépassé : touchez la clé.")
            // Packets for other channels are ignored; 0xBB (keep-alive while waiting for a touch)
            // is skipped without resetting the read timeout.
            if (!r.copyOfRange(0, 4).contentEquals(cid)) continue
            val c = r[4].toInt() and 0xff
            if (c == 0xBB) continue
            if (c == 0xBF) throw Fido2Exception("Erreur de transport de la clé.")
            // A set high bit marks the INIT packet: 2-byte big-endian total length at 5..6, then
            // up to 57 payload bytes; continuation packets carry 59 bytes from offset 5. Padding
            // is cut off by the final copyOfRange to expect.
            if (c and 0x80 != 0) { expect = ((r[5].toInt() and 0xff) shl 8) or (r[6].toInt() and 0xff); out.write(r, 7, 57) }
            else out.write(r, 5, 59)
            // expect stays -1 until an INIT packet arrives, so stray continuation data can never
            // finish a message.
            if (expect >= 0 && out.size() >= expect) return out.toByteArray().copyOfRange(0, expect)
        }
    }

    // --- CTAP haut niveau ---

    fun supportsHmacSecret(): Boolean {
        val p = try { msg(byteArrayOf(0x04)) } catch (e: Exception) { return false }
        // The first byte is the CTAP status; any non-zero value or a transport failure counts as
        // unsupported.
        if (p.isEmpty() || p[0] != 0x00.toByte()) return false
        val info = Cbor.decode(p.copyOfRange(1, p.size)) as? Map<*, *>
        // Key 2 of getInfo lists the extension names.
        val exts = info?.get(2L) as? List<*> ?: return false
        return exts.any { it == "hmac-secret" }
    }

    class Shared(val secret: ByteArray, val coseX: ByteArray, val coseY: ByteArray)

    fun keyAgreement(): Shared {
        val resp = msg(byteArrayOf(0x06) + Cbor.encode(mapOf(1L to 1L, 2L to 2L)))
        check(resp)
        @Suppress("UNCHECKED_CAST")
        val top = Cbor.decode(resp.copyOfRange(1, resp.size)) as Map<Any?, Any?>
        @Suppress("UNCHECKED_CAST")
        val ka = top[1L] as Map<Any?, Any?>
        val ax = ka[-2L] as ByteArray; val ay = ka[-3L] as ByteArray
        val kpg = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }
        val kp = kpg.generateKeyPair()
        val params = (kp.public as ECPublicKey).params
        val authPub = KeyFactory.getInstance("EC")
            .generatePublic(ECPublicKeySpec(ECPoint(BigInteger(1, ax), BigInteger(1, ay)), params))
        val ka2 = KeyAgreement.getInstance("ECDH").apply { init(kp.private); doPhase(authPub, true) }
        val z = ka2.generateSecret()
        /**
         * The shared secret is SHA-256 of the ECDH x-coordinate, and it serves both as AES key and
         * HMAC key.
         */
        val secret = MessageDigest.getInstance("SHA-256").digest(z)      // secret partagé = SHA-256(Z)
        val pub = kp.public as ECPublicKey
        /**
         * BigInteger.toByteArray may add a leading sign byte (33 bytes) or drop leading zeros, so
         * coordinates are normalised to 32 bytes big-endian.
         */
        return Shared(secret, fixed32(pub.w.affineX.toByteArray()), fixed32(pub.w.affineY.toByteArray()))
    }

    /** Crée une credential avec l'extension hmac-secret. */
    fun makeCredential(rpId: String, userName: String): ByteArray {
        // An all-zero client data hash: no caller-side challenge is bound.
        val cdh = ByteArray(32)
        val userId = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val name = userName.ifEmpty { "kipass" }
        val params = Cbor.encode(
            mapOf(
                1L to cdh,
                2L to mapOf("id" to rpId, "name" to "Kipass"),
                3L to mapOf("id" to userId, "name" to name),
                4L to listOf(mapOf("alg" to -7L, "type" to "public-key")),
                6L to mapOf("hmac-secret" to true),
            )
        )
        val resp = msg(byteArrayOf(0x01) + params)
        check(resp)
        @Suppress("UNCHECKED_CAST")
        val top = Cbor.decode(resp.copyOfRange(1, resp.size)) as Map<Any?, Any?>
        val authData = top[2L] as ByteArray
        if (authData.size < 55) throw Fido2Exception("Réponse CTAP tronquée.")
        // Credential id length is big-endian at 53..54, after rpIdHash(32), flags(1), counter(4)
        // and AAGUID(16).
        val credLen = ((authData[53].toInt() and 0xff) shl 8) or (authData[54].toInt() and 0xff)
        if (authData.size < 55 + credLen) throw Fido2Exception("Réponse CTAP tronquée.")
        return authData.copyOfRange(55, 55 + credLen)
    }

    /** hmac-secret getAssertion → 32 octets déterministes pour (credId, salt). */
    fun hmacSecret(rpId: String, credentialId: ByteArray, salt: ByteArray, shared: Shared): ByteArray {
        val cdh = ByteArray(32)
        // NoPadding requires salt to be a multiple of 16 bytes, normally 32; other lengths make
        // the cipher throw.
        val saltEnc = aesCbc(Cipher.ENCRYPT_MODE, shared.secret, salt)
        val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(shared.secret, "HmacSHA256")) }
        // saltAuth is the first 16 bytes of HMAC-SHA256(secret, saltEnc).
        val saltAuth = mac.doFinal(saltEnc).copyOfRange(0, 16)
        // COSE key: kty 2 (EC2), alg -25, crv 1 (P-256), x and y.
        val coseKA = mapOf(1L to 2L, 3L to -25L, -1L to 1L, -2L to shared.coseX, -3L to shared.coseY)
        val ext = mapOf("hmac-secret" to mapOf(1L to coseKA, 2L to saltEnc, 3L to saltAuth))
        val params = Cbor.encode(
            mapOf(1L to rpId, 2L to cdh, 3L to listOf(mapOf("id" to credentialId, "type" to "public-key")), 4L to ext)
        )
        val resp = msg(byteArrayOf(0x02) + params)
        check(resp)
        @Suppress("UNCHECKED_CAST")
        val top = Cbor.decode(resp.copyOfRange(1, resp.size)) as Map<Any?, Any?>
        val ad = top[2L] as ByteArray
        if (ad.size < 37) throw Fido2Exception("Réponse CTAP tronquée.")
        var off = 37
        // Bit 0x40 of the flags byte (offset 32) is AT: attested credential data then sits between
        // the 37-byte header and the extensions, as 16-byte AAGUID, 2-byte length at 53..54,
        // credential id, then a CBOR public key whose end decodeAt gives.
        if (ad[32].toInt() and 0x40 != 0) {       // flag AT : sauter la credential data
            if (ad.size < 55) throw Fido2Exception("Réponse CTAP tronquée.")
            val cl = ((ad[53].toInt() and 0xff) shl 8) or (ad[54].toInt() and 0xff)
            if (ad.size < 55 + cl) throw Fido2Exception("Réponse CTAP tronquée.")
            off = Cbor.decodeAt(ad, 55 + cl).second.toInt()
        }
        @Suppress("UNCHECKED_CAST")
        val extOut = Cbor.decode(ad.copyOfRange(off, ad.size)) as Map<Any?, Any?>
        val outEnc = extOut["hmac-secret"] as? ByteArray ?: throw Fido2Exception("Réponse hmac-secret absente.")
        // With a 32-byte salt the decrypted output is 32 bytes; copyOfRange throws if shorter.
        return aesCbc(Cipher.DECRYPT_MODE, shared.secret, outEnc).copyOfRange(0, 32)
    }

    private fun check(resp: ByteArray) {
        if (resp.isEmpty()) throw Fido2Exception("Réponse vide de la clé.")
        val s = resp[0].toInt() and 0xff
        if (s == 0) return
        // 0x3A is reported when the user did not touch the key in time.
        if (s == 0x3A) throw Fido2Exception("Délai dépassé : touchez la clé quand elle clignote.")
        throw Fido2Exception("Erreur de la clé (0x%02x).".format(s))
    }

    private fun aesCbc(mode: Int, key: ByteArray, data: ByteArray): ByteArray =
        Cipher.getInstance("AES/CBC/NoPadding").run { init(mode, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16))); doFinal(data) }

    private fun fixed32(b: ByteArray): ByteArray = when {
        b.size == 32 -> b
        b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
        else -> ByteArray(32 - b.size) + b
    }
}
