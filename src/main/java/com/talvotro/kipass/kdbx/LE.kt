package com.talvotro.kipass.kdbx

object LE {
    /**
     * Bytes are written least significant first. u32(0x01020304) gives 04 03 02 01, and bits above
     * 32 are dropped.
     */
    fun u32(value: Long): ByteArray = ByteArray(4) { i ->
        ((value shr (8 * i)) and 0xff).toByte()
    }

    /**
     * This is the same little-endian layout across 8 bytes. Negative values keep their
     * two's-complement bytes.
     */
    fun u64(value: Long): ByteArray = ByteArray(8) { i ->
        ((value shr (8 * i)) and 0xff).toByte()
    }
}
