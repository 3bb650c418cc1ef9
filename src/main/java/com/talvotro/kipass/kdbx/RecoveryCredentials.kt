package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.CharBuffer

/**
 * Binary form of [KdbxCredentials] sealed inside a recovery bundle: a version byte, then the
 * password (UTF-8), key-file data, challenge-response output and FIDO2 secret, each as a 4-byte
 * big-endian length followed by that many bytes; length -1 stands for an absent factor.
 */
object RecoveryCredentials {

    private const val VERSION = 1

    fun serialize(creds: KdbxCredentials): ByteArray {
        val bos = ByteArrayOutputStream()
        val out = DataOutputStream(bos)
        out.writeByte(VERSION)
        val pw = creds.password?.let { utf8(it) }
        for (field in listOf(pw, creds.keyFileData, creds.yubiKeyResponse, creds.fido2Secret)) {
            if (field == null) out.writeInt(-1) else { out.writeInt(field.size); out.write(field) }
        }
        pw?.fill(0)
        out.flush()
        return bos.toByteArray()
    }

    /** Throws IllegalArgumentException when [bytes] is not a serialized credential set. */
    fun deserialize(bytes: ByteArray): KdbxCredentials {
        val input = DataInputStream(bytes.inputStream())
        try {
            require(input.readUnsignedByte() == VERSION) { "unknown credentials version" }
            val fields = List(4) {
                val len = input.readInt()
                // A length past the end of the data is rejected before anything is allocated.
                require(len >= -1 && len <= input.available()) { "malformed credentials" }
                if (len < 0) null else ByteArray(len).also { input.readFully(it) }
            }
            require(input.available() == 0) { "malformed credentials" }
            val password = fields[0]?.let { raw ->
                val cb = Charsets.UTF_8.newDecoder().decode(java.nio.ByteBuffer.wrap(raw))
                CharArray(cb.remaining()).also { cb.get(it); raw.fill(0) }
            }
            return KdbxCredentials(password, fields[1], fields[2], fields[3])
        } catch (e: java.io.IOException) {
            // Covers a truncated stream and a password that is not valid UTF-8.
            throw IllegalArgumentException("malformed credentials", e)
        }
    }

    /** UTF-8 bytes of [chars] without going through a String. */
    private fun utf8(chars: CharArray): ByteArray {
        val bb = Charsets.UTF_8.encode(CharBuffer.wrap(chars))
        return ByteArray(bb.remaining()).also { bb.get(it) }
    }
}
