package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.Crypto
import com.talvotro.kipass.kdbx.KdbxCredentials
import java.io.ByteArrayOutputStream
import java.nio.CharBuffer
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

object LanSyncCrypto {
    const val PROTOCOL_LABEL = "kipass-lan-sync/v1"
    private val random = SecureRandom()

    /**
     * Order matters: both sides must pass initiator first, or their salts and proofs differ.
     */
    fun transcript(initiatorPub: ByteArray, responderPub: ByteArray): ByteArray =
        initiatorPub + responderPub

    private fun hkdf(ikm: ByteArray, salt: ByteArray, info: ByteArray, length: Int): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(ikm, salt, info))
        return ByteArray(length).also { generator.generateBytes(it, 0, length) }
    }

    /**
     * Mixing the proof key into the input ties the session key to both the exchange and the shared
     * credentials.
     */
    fun sessionKey(shared: ByteArray, proofKey: ByteArray, transcript: ByteArray): ByteArray =
        hkdf(
            ikm = shared + proofKey,
            salt = transcript,
            info = "$PROTOCOL_LABEL session-bound".toByteArray(Charsets.US_ASCII),
            length = 32,
        )

    // Six-digit short authentication string derived from the shared secret.
    fun sas(shared: ByteArray, transcript: ByteArray): String {
        val key = hkdf(shared, transcript, "$PROTOCOL_LABEL sas".toByteArray(Charsets.US_ASCII), 8)
        // Packs the eight HKDF bytes big-endian into a Long; the top bit can make it negative.
        val value = key.fold(0L) { acc, byte -> (acc shl 8) or (byte.toLong() and 0xff) }
        // floorMod keeps a negative value in 0..999999, and "%06d" zero-pads, so 42 becomes
        // "000042".
        return "%06d".format(Locale.ROOT, Math.floorMod(value, 1_000_000L))
    }

    /**
     * Hashes the password and key file separately, then stretches them with Argon2id (3 passes, 64
     * MiB, one lane); either part may be absent.
     */
    fun proofKey(credentials: KdbxCredentials): ByteArray {
        val material = ByteArrayOutputStream()
        credentials.password?.let { password ->
            val encoded = Charsets.UTF_8.newEncoder().encode(CharBuffer.wrap(password))
            val bytes = ByteArray(encoded.remaining()).also(encoded::get)
            material.write(sha256(bytes))
            // Wipes the encoded password copy once it has been hashed.
            bytes.fill(0)
        }
        credentials.keyFileData?.let { material.write(sha256(it)) }
        // The salt is fixed, so the same credentials give the same key on every device.
        val salt = sha256("$PROTOCOL_LABEL proof-salt".toByteArray(Charsets.US_ASCII))
        return Crypto.argon2(
            material.toByteArray(),
            salt,
            iterations = 3,
            memoryKiB = 64 * 1024,
            parallelism = 1,
            version = 0x13,
            argon2id = true,
        )
    }

    /**
     * HMAC of the transcript under the proof key; both sides match only if they hold the same
     * credentials.
     */
    fun sameBaseProof(transcript: ByteArray, credentials: KdbxCredentials): ByteArray {
        val hmac = HMac(SHA256Digest())
        hmac.init(KeyParameter(proofKey(credentials)))
        hmac.update(transcript, 0, transcript.size)
        return ByteArray(hmac.macSize).also { hmac.doFinal(it, 0) }
    }

    fun verifySameBaseProof(
        peerProof: ByteArray,
        transcript: ByteArray,
        credentials: KdbxCredentials,
    ): Boolean = MessageDigest.isEqual(peerProof, sameBaseProof(transcript, credentials))

    fun constantTimeEquals(a: String, b: String): Boolean =
        MessageDigest.isEqual(a.toByteArray(Charsets.UTF_8), b.toByteArray(Charsets.UTF_8))

    private fun sha256(vararg parts: ByteArray): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        parts.forEach(digest::update)
        return digest.digest()
    }

    fun generateKeyPair(): Pair<X25519PrivateKeyParameters, ByteArray> {
        val private = X25519PrivateKeyParameters(random)
        return private to private.generatePublicKey().encoded
    }

    fun sharedSecret(priv: X25519PrivateKeyParameters, peerPub: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        agreement.init(priv)
        val out = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(peerPub, 0), out, 0)
        return out
    }

    fun seal(plaintext: ByteArray, key: ByteArray): ByteArray {
        // A fresh random 12-byte nonce for every frame; one must never repeat under the same key.
        val nonce = ByteArray(12)
        random.nextBytes(nonce)
        val cipher = ChaCha20Poly1305()
        cipher.init(true, ParametersWithIV(KeyParameter(key), nonce))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val written = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        cipher.doFinal(out, written)
        // Output is nonce followed by ciphertext and its 16-byte tag.
        return nonce + out
    }

    // Frame layout: 12-byte nonce followed by ciphertext with 16-byte tag.
    fun open(frame: ByteArray, key: ByteArray): ByteArray {
        // 28 is 12 nonce bytes plus the 16-byte tag, the least a valid frame can hold.
        if (frame.size < 28) throw LanSyncException(LanSyncException.Code.HANDSHAKE_FAILED)
        val nonce = frame.copyOfRange(0, 12)
        val body = frame.copyOfRange(12, frame.size)
        val cipher = ChaCha20Poly1305()
        cipher.init(false, ParametersWithIV(KeyParameter(key), nonce))
        val out = ByteArray(cipher.getOutputSize(body.size))
        val written = cipher.processBytes(body, 0, body.size, out, 0)
        // doFinal checks the tag and throws if the frame was altered or the key differs.
        cipher.doFinal(out, written)
        return out
    }
}
