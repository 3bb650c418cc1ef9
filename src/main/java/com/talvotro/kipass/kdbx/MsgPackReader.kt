/*
 * Decodes one MsgPack value at a time from a byte array into MsgPackValue trees, with arrays and
 * maps handled by recursing back into decode. All reads share one cursor that only moves forward,
 * so repeated decode calls return consecutive values. Any truncated input or unsupported tag makes
 * the whole decode return null.
 */
package com.talvotro.kipass.kdbx

/** Minimal MsgPack reader covering the map/array/str/bin/int/bool/nil wire types. */
internal class MsgPackReader(private val data: ByteArray) {
    /**
     * Read cursor shared by every helper; a failed read can leave it partly advanced.
     */
    private var pos = 0

    private fun u8(): Int? {
        if (pos >= data.size) return null
        return data[pos++].toInt() and 0xFF
    }

    private fun bytes(n: Int): ByteArray? {
        // Negative lengths are rejected here, which covers 4-byte lengths above Int.MAX_VALUE that
        // turned negative through toInt().
        if (n < 0 || pos + n > data.size) return null
        val out = data.copyOfRange(pos, pos + n)
        pos += n
        return out
    }

    private fun uint(n: Int): Long? {
        val b = bytes(n) ?: return null
        var v = 0L
        // Big-endian accumulation: bytes 0x01 0x02 give 0x0102 = 258.
        for (x in b) v = (v shl 8) or (x.toLong() and 0xFF)
        return v
    }

    private fun int(n: Int): Long? {
        val u = uint(n) ?: return null
        val signBit = 1L shl (n * 8 - 1)
        // Two's complement fix-up for widths under 8 bytes, e.g. n=1, u=0xFF=255 ≥ 128 gives
        // 255-256 = -1; at n=8 the Long already holds the signed value.
        return if (n < 8 && u >= signBit) u - (1L shl (n * 8)) else u
    }

    private fun string(n: Int): String? {
        val b = bytes(n) ?: return null
        return String(b, Charsets.UTF_8)
    }

    /**
     * Returns null at end of input or for tags not listed below, such as floats and extension
     * types.
     */
    fun decode(): MsgPackValue? {
        val b = u8() ?: return null
        return when (b) {
            in 0x00..0x7F -> MsgPackValue.IntVal(b.toLong())
            in 0xE0..0xFF -> MsgPackValue.IntVal(b.toLong() - 0x100L)
            in 0x80..0x8F -> readMap(b and 0x0F)
            in 0x90..0x9F -> readArray(b and 0x0F)
            in 0xA0..0xBF -> string(b and 0x1F)?.let { MsgPackValue.StringVal(it) }
            0xC0 -> MsgPackValue.NullVal
            0xC2 -> MsgPackValue.BoolVal(false)
            0xC3 -> MsgPackValue.BoolVal(true)
            // Reads a length prefix of the given width, then that many payload bytes.
            0xC4 -> uint(1)?.toInt()?.let { bytes(it) }?.let { MsgPackValue.BinVal(it) }
            0xC5 -> uint(2)?.toInt()?.let { bytes(it) }?.let { MsgPackValue.BinVal(it) }
            0xC6 -> uint(4)?.toInt()?.let { bytes(it) }?.let { MsgPackValue.BinVal(it) }
            0xCC -> uint(1)?.let { MsgPackValue.IntVal(it) }
            0xCD -> uint(2)?.let { MsgPackValue.IntVal(it) }
            0xCE -> uint(4)?.let { MsgPackValue.IntVal(it) }
            0xCF -> uint(8)?.let { MsgPackValue.IntVal(it) }
            0xD0 -> int(1)?.let { MsgPackValue.IntVal(it) }
            0xD1 -> int(2)?.let { MsgPackValue.IntVal(it) }
            0xD2 -> int(4)?.let { MsgPackValue.IntVal(it) }
            0xD3 -> int(8)?.let { MsgPackValue.IntVal(it) }
            0xD9 -> uint(1)?.toInt()?.let { string(it) }?.let { MsgPackValue.StringVal(it) }
            0xDA -> uint(2)?.toInt()?.let { string(it) }?.let { MsgPackValue.StringVal(it) }
            0xDB -> uint(4)?.toInt()?.let { string(it) }?.let { MsgPackValue.StringVal(it) }
            0xDC -> uint(2)?.toInt()?.let { readArray(it) }
            0xDD -> uint(4)?.toInt()?.let { readArray(it) }
            0xDE -> uint(2)?.toInt()?.let { readMap(it) }
            0xDF -> uint(4)?.toInt()?.let { readMap(it) }
            else -> null
        }
    }

    private fun readArray(n: Int): MsgPackValue.ArrayVal? {
        // Each element needs at least one byte; reject counts the input cannot hold.
        if (n < 0 || n > data.size - pos) return null
        val arr = ArrayList<MsgPackValue>(n)
        // Because repeat is inline, this return exits readArray, so one bad element discards the
        // whole array.
        repeat(n) { arr.add(decode() ?: return null) }
        return MsgPackValue.ArrayVal(arr)
    }

    private fun readMap(n: Int): MsgPackValue.MapVal? {
        // Each entry needs at least one byte; reject counts the input cannot hold.
        if (n < 0 || n > data.size - pos) return null
        val pairs = ArrayList<Pair<MsgPackValue, MsgPackValue>>(n)
        repeat(n) {
            // Key is decoded before value; a missing value aborts the whole map.
            val k = decode() ?: return null
            val v = decode() ?: return null
            pairs.add(k to v)
        }
        return MsgPackValue.MapVal(pairs)
    }
}
