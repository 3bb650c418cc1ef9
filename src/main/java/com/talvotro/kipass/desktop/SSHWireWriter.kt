package com.talvotro.kipass.desktop

import java.io.ByteArrayOutputStream

/**
 * Builds an SSH agent message in the wire encoding of RFC 4251 §5: single bytes, raw bytes, and
 * "string"s (a uint32 big-endian length, then the bytes).
 */
class SSHWireWriter {
    /**
     * Writes to this in-memory stream do not fail, and [data] returns a copy each time.
     */
    private val out = ByteArrayOutputStream()

    /** The bytes written so far. */
    val data: ByteArray get() = out.toByteArray()

    /** One byte: the low 8 bits of [b], e.g. a message code. */
    fun writeByte(b: Int) = out.write(b and 0xFF)

    /** [bytes] as they are, with no length before them. */
    fun writeRaw(bytes: ByteArray) = out.write(bytes)

    /** [bytes] as an SSH string: their length as a uint32 big-endian, then the bytes. */
    fun writeData(bytes: ByteArray) {
        val n = bytes.size
        // `write(Int)` keeps only the low 8 bits, so the four shifts give the big-endian length,
        // e.g. 300 gives 00 00 01 2C.
        out.write(n ushr 24); out.write(n ushr 16); out.write(n ushr 8); out.write(n)
        out.write(bytes)
    }
}
