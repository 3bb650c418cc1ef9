package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import de.mkammerer.argon2.Argon2Factory
import de.mkammerer.argon2.Argon2Version

import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.engines.TwofishEngine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Cryptographic primitives for KeePass KDBX. BouncyCastle provides
 * Argon2, ChaCha20 and Twofish.
 */
internal object Crypto {
    /**
     * A single shared SecureRandom supplies every randomBytes call.
     */
    private val random = SecureRandom()

    fun sha256(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("SHA-256")
        parts.forEach { d.update(it) }
        return d.digest()
    }

    fun sha512(vararg parts: ByteArray): ByteArray {
        val d = MessageDigest.getInstance("SHA-512")
        parts.forEach { d.update(it) }
        return d.digest()
    }

    fun hmacSha256(key: ByteArray, message: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return mac.doFinal(message)
    }

    /** Constant-time comparison. */
    fun constantTimeEquals(a: ByteArray, b: ByteArray): Boolean =
        java.security.MessageDigest.isEqual(a, b)

    fun randomBytes(count: Int): ByteArray = ByteArray(count).also { random.nextBytes(it) }

    fun aesCbcDecrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray {
        return try {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
            // Padding is removed by hand because the cipher runs with NoPadding. A last byte
            // outside 1..16 leaves the output as it is, so a bad pad does not throw here.
            stripPkcs7(cipher.doFinal(ciphertext))
        } catch (e: GeneralSecurityException) {
            throw KdbxException("AES-CBC decryption failed: ${e.message}")
        } catch (e: IllegalArgumentException) {
            throw KdbxException("AES-CBC bad parameters: ${e.message}")
        }
    }

    fun aesCbcEncrypt(key: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv))
        return cipher.doFinal(padPkcs7(plaintext, 16))
    }

    fun twofishCbcDecrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray): ByteArray {
        return try {
            // processBlock steps 16 bytes at a time, so a partial final block would read past the
            // end of the array.
            if (ciphertext.size % 16 != 0) {
                throw KdbxException("Twofish-CBC: ciphertext not block-aligned")
            }
            val cbc = CBCBlockCipher.newInstance(TwofishEngine())
            cbc.init(false, ParametersWithIV(KeyParameter(key), iv))
            val out = ByteArray(ciphertext.size)
            var off = 0
            while (off < ciphertext.size) {
                cbc.processBlock(ciphertext, off, out, off)
                off += 16
            }
            stripPkcs7(out)
        } catch (e: RuntimeException) {
            throw KdbxException("Twofish-CBC decryption failed: ${e.message}")
        }
    }

    fun twofishCbcEncrypt(key: ByteArray, iv: ByteArray, plaintext: ByteArray): ByteArray {
        val padded = padPkcs7(plaintext, 16)
        val cbc = CBCBlockCipher.newInstance(TwofishEngine())
        cbc.init(true, ParametersWithIV(KeyParameter(key), iv))
        val out = ByteArray(padded.size)
        var off = 0
        while (off < padded.size) {
            cbc.processBlock(padded, off, out, off)
            off += 16
        }
        return out
    }

    fun chaCha20(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray {
        return try {
            val engine = ChaCha7539Engine()
            // ChaCha20 is a stream cipher, so this one call both encrypts and decrypts, and the
            // output is as long as the input.
            engine.init(true, ParametersWithIV(KeyParameter(key), nonce))
            ByteArray(data.size).also { engine.processBytes(data, 0, data.size, it, 0) }
        } catch (e: RuntimeException) {
            throw KdbxException("ChaCha20 failed: ${e.message}")
        }
    }

    /**
     * Argon2d/2id via argon2-jvm. Any failure there falls back to
     * BouncyCastle, which computes the same function.
     */
    fun argon2(
        password: ByteArray, salt: ByteArray, iterations: Int, memoryKiB: Int,
        parallelism: Int, version: Int, argon2id: Boolean,
    ): ByteArray {
        return try {
            val type = if (argon2id) Argon2Factory.Argon2Types.ARGON2id else Argon2Factory.Argon2Types.ARGON2d
            // Any version other than 0x13 is treated as 0x10.
            val ver = if (version == 0x13) Argon2Version.V13 else Argon2Version.V10
            // The salt length comes from the given salt, and the output is fixed at 32 bytes.
            val a = Argon2Factory.createAdvanced(type, salt.size, 32)
            // The secret and the associated data are both empty.
            a.rawHashAdvanced(iterations, memoryKiB, parallelism, password, salt, ByteArray(0), ByteArray(0), 32, ver)
        } catch (_: Throwable) {
            // Throwable scope: native library load problems surface as
            // linkage errors, not just RuntimeException
            val params = Argon2Parameters.Builder(if (argon2id) Argon2Parameters.ARGON2_id else Argon2Parameters.ARGON2_d)
                .withVersion(if (version == 0x13) Argon2Parameters.ARGON2_VERSION_13 else Argon2Parameters.ARGON2_VERSION_10)
                .withIterations(iterations).withMemoryAsKB(memoryKiB).withParallelism(parallelism).withSalt(salt).build()
            val generator = Argon2BytesGenerator()
            generator.init(params)
            ByteArray(32).also { generator.generateBytes(password, it) }
        }
    }

    /** AES-KDF: AES-ECB transform of the key, then SHA-256. */
    fun aesKdfTransform(key: ByteArray, seed: ByteArray, rounds: Long): ByteArray {
        val cipher = Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(seed, "AES"))
        // Working on a copy leaves the caller's key unchanged. Both 16-byte halves are read, so
        // the key needs at least 32 bytes.
        val buf = key.copyOf()
        for (i in 0L until rounds) {
            // Each half is encrypted in place on its own every round. With zero rounds the result
            // is just SHA-256 of the key.
            cipher.update(buf, 0, 16, buf, 0)
            cipher.update(buf, 16, 16, buf, 16)
        }
        return sha256(buf)
    }

    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes.
     */
    private const val MAX_DECOMPRESSED = 512 * 1024 * 1024

    /** Decompress a gzip stream with a hard output cap (zip-bomb guard). */
    fun gunzip(data: ByteArray): ByteArray = try {
        GZIPInputStream(data.inputStream()).use { gz ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(65536)
            var total = 0L
            // Check BEFORE writing so the cap is a real ceiling, not first-exceed + 64 KiB
            while (true) {
                val n = gz.read(buf)
                if (n < 0) break
                // total is a Long, so summing reads cannot overflow before the cap check.
                total += n
                if (total > MAX_DECOMPRESSED) throw KdbxException("decompressed data too large")
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
    } catch (e: IOException) {
        throw KdbxException("invalid gzip stream: ${e.message}")
    }

    fun gzip(data: ByteArray): ByteArray {
        val bos = ByteArrayOutputStream()
        // use closes the stream, which writes the gzip trailer before toByteArray reads the
        // buffer.
        GZIPOutputStream(bos).use { it.write(data) }
        return bos.toByteArray()
    }

    private fun padPkcs7(data: ByteArray, block: Int): ByteArray {
        // pad is always 1..block, so a full block is added on exact multiples. A 32-byte input
        // gains 16 bytes of 0x10, and a 33-byte input gains 15 bytes of 0x0F.
        val pad = block - (data.size % block)
        return data + ByteArray(pad) { pad.toByte() }
    }

    private fun stripPkcs7(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        val pad = data.last().toInt() and 0xFF
        // Only the last byte is checked; the other pad bytes are not compared.
        return if (pad in 1..16 && pad <= data.size) data.copyOf(data.size - pad) else data
    }
}
