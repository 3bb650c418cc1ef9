/*
 * Builds a keystream cipher from a stream id and a key, then XORs byte arrays with it in process.
 * The cipher keeps its position between calls, so values must pass through one instance in the
 * same order they were protected.
 */
package com.talvotro.kipass.kdbx

import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/** Inner random stream: Salsa20 (id 2) or ChaCha20 (id 3) keystream for protected values. */
class InnerRandomStream(streamId: Int, key: ByteArray) {
    /**
     * Declared as Salsa20Engine because Bouncy Castle's ChaCha7539Engine extends it, so both
     * branches can assign it.
     */
    private val cipher: Salsa20Engine

    init {
        when (streamId) {
            2 -> { // Salsa20
                val iv = byteArrayOf(
                    0xE8.toByte(), 0x30, 0x09, 0x4B, 0x97.toByte(), 0x20, 0x5D, 0x2A,
                )
                // Salsa20 uses the SHA-256 of the key together with a fixed 8-byte IV.
                val k = Crypto.sha256(key)
                cipher = Salsa20Engine().apply { init(true, ParametersWithIV(KeyParameter(k), iv)) }
            }
            3 -> { // ChaCha20 (RFC 7539 32-byte key)
                // A single SHA-512 digest supplies both values: bytes 0 to 31 become the key and
                // bytes 32 to 43 the 12-byte nonce.
                val hash = Crypto.sha512(key)
                cipher = ChaCha7539Engine().apply {
                    init(true, ParametersWithIV(KeyParameter(hash.copyOfRange(0, 32)), hash.copyOfRange(32, 44)))
                }
            }
            else -> throw KdbxException("Unsupported inner random stream $streamId")
        }
    }

    /**
     * The output has the input's length. Encrypting and decrypting are the same call, and an empty
     * array gives an empty result.
     */
    fun process(data: ByteArray): ByteArray {
        val out = ByteArray(data.size)
        cipher.processBytes(data, 0, data.size, out, 0)
        return out
    }
}
