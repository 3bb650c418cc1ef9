package com.talvotro.kipass.kdbx

import java.util.Base64

/** KeePass timestamps are Base64 of a 64-bit little-endian count of seconds
 *  since 0001-01-01T00:00:00Z. */
object KdbxTime {
    /**
     * This is the number of seconds from 0001-01-01 to 1970-01-01 in UTC.
     */
    private const val EPOCH_OFFSET = 62135596800L

    fun now(): String = encodeMillis(System.currentTimeMillis())

    fun encodeMillis(millis: Long): String {
        // Integer division drops sub-second precision, so 1500 ms encodes the same as 1000 ms.
        val seconds = millis / 1000 + EPOCH_OFFSET
        val bytes = ByteArray(8) { i ->
            (((seconds shr (8 * i)) and 0xffL)).toByte()
        }
        return Base64.getEncoder().encodeToString(bytes)
    }

    fun parseMillis(b64: String?): Long? {
        if (b64.isNullOrEmpty()) return null
        return try {
            val bytes = Base64.getDecoder().decode(b64.trim())
            // Fewer than 8 bytes cannot hold the count, so the input is treated as unparsable; any
            // bytes past 8 are ignored.
            if (bytes.size < 8) return null
            var seconds = 0L
            // Masking with 0xff stops sign extension of negative bytes from corrupting the higher
            // bits.
            for (i in 0 until 8) seconds = seconds or ((bytes[i].toLong() and 0xffL) shl (8 * i))
            (seconds - EPOCH_OFFSET) * 1000
        } catch (_: Exception) {
            null
        }
    }
}
