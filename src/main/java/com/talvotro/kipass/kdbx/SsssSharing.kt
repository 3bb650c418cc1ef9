package com.talvotro.kipass.kdbx

import java.math.BigInteger
import java.util.Locale

/**
 * Shares in the format of the `ssss` tool (ssss-split / ssss-combine): one `"<index>-<hex>"`
 * line per share, the index in decimal (zero-padded to the width of n) and the value as
 * lowercase hex of the field width.
 *
 * A secret of L bytes (1..128) is an element of GF(2^(8·L)), reduced by the pentanomial
 * x^(8L) + x^a + x^b + x^c + 1 that ssss uses for that width ([POLYS]). The share polynomial
 * for threshold t is monic, f(x) = x^t + c_(t-1)·x^(t-1) + … + c_1·x + c_0, with the
 * secret in c_0 and random c_1..c_(t-1); share i holds f(i). Combining interpolates the
 * t given points minus their x^t term at 0, so exactly t shares must be given: more or fewer
 * give a wrong value, not an error (ssss-combine likewise reads exactly -t shares).
 *
 * From 64 bits up, c_0 is not the secret itself but the secret passed through ssss's
 * diffusion layer ([diffuse]); below 64 bits there is none (ssss warns and skips it).
 *
 * `hex` mirrors ssss's `-x` mode: combine then returns the whole field width (leading zero
 * bytes kept) instead of the text-mode value without leading NULs; in text mode split
 * refuses a secret holding a NUL byte, which ssss's text input could not carry.
 */
object SsssSharing {

    enum class ErrorKind { INVALID_PARAMETERS, SECRET_LENGTH, MALFORMED_SHARE, NOT_ENOUGH_SHARES, DUPLICATE_SHARE }

    class SsssException(val kind: ErrorKind) : Exception(kind.name)

    private const val MAX_BYTES = 128
    private const val MAX_SHARES = 255
    private const val DIFFUSION_MIN_BYTES = 8

    /**
     * Middle exponents (a, b, c) of the reduction polynomial x^(8L) + x^a + x^b + x^c + 1 for
     * L = 1..128, in that order; read off shares made by ssss-split.
     */
    private val POLYS = intArrayOf(
        4, 3, 1, 5, 3, 1, 4, 3, 1, 7, 3, 2, 5, 4, 3, 5, 3, 2, 7, 4, 2, 4, 3, 1,
        10, 9, 3, 9, 4, 2, 7, 6, 2, 10, 9, 6, 4, 3, 1, 5, 4, 3, 4, 3, 1, 7, 2, 1,
        5, 3, 2, 7, 4, 2, 6, 3, 2, 5, 3, 2, 15, 3, 2, 11, 3, 2, 9, 8, 7, 7, 2, 1,
        5, 3, 2, 9, 3, 1, 7, 3, 1, 9, 8, 3, 9, 4, 2, 8, 5, 3, 15, 14, 10, 10, 5, 2,
        9, 6, 2, 9, 3, 2, 9, 5, 2, 11, 10, 1, 7, 3, 2, 11, 2, 1, 9, 7, 4, 4, 3, 1,
        8, 3, 1, 7, 4, 1, 7, 2, 1, 13, 11, 6, 5, 3, 2, 7, 3, 2, 8, 7, 5, 12, 3, 2,
        13, 10, 6, 5, 3, 2, 5, 3, 2, 9, 5, 2, 9, 7, 2, 13, 4, 3, 4, 3, 1, 11, 6, 4,
        18, 9, 6, 19, 18, 13, 11, 3, 2, 15, 9, 6, 4, 3, 1, 16, 5, 2, 15, 14, 6, 8, 5, 2,
        15, 11, 2, 11, 6, 2, 7, 5, 3, 8, 3, 1, 19, 16, 9, 11, 9, 6, 15, 7, 6, 13, 4, 3,
        14, 13, 3, 13, 6, 3, 9, 5, 2, 19, 13, 6, 19, 10, 3, 11, 6, 5, 9, 2, 1, 14, 3, 2,
        13, 3, 1, 7, 5, 4, 11, 9, 8, 11, 6, 5, 23, 16, 9, 19, 14, 6, 23, 10, 2, 8, 3, 2,
        5, 4, 3, 9, 6, 4, 4, 3, 2, 13, 8, 6, 13, 11, 1, 13, 10, 3, 11, 6, 5, 19, 17, 4,
        15, 14, 7, 13, 9, 6, 9, 7, 3, 9, 7, 1, 14, 3, 2, 11, 8, 2, 11, 6, 4, 13, 5, 2,
        11, 5, 1, 11, 4, 1, 19, 10, 3, 21, 10, 6, 13, 3, 1, 15, 7, 5, 19, 18, 10, 7, 5, 3,
        12, 7, 2, 7, 5, 1, 14, 9, 6, 10, 3, 2, 15, 13, 12, 12, 11, 9, 16, 9, 7, 12, 9, 3,
        9, 5, 2, 17, 10, 6, 24, 9, 3, 17, 15, 13, 5, 4, 3, 19, 17, 8, 15, 6, 3, 19, 6, 1,
    )

    /** Split [key] into [n] share lines, any [k] of which rebuild it with [combine]. */
    fun split(key: ByteArray, k: Int, n: Int, hex: Boolean): List<String> {
        if (key.isEmpty() || key.size > MAX_BYTES) throw SsssException(ErrorKind.SECRET_LENGTH)
        if (!hex && key.any { it.toInt() == 0 }) throw SsssException(ErrorKind.SECRET_LENGTH)
        if (k < 2 || k > n || n > MAX_SHARES) throw SsssException(ErrorKind.INVALID_PARAMETERS)
        val field = Field(key.size)
        val coeffs = ArrayList<BigInteger>(k)
        coeffs += BigInteger(1, if (key.size >= DIFFUSION_MIN_BYTES) diffuse(key, true) else key)
        for (i in 1 until k) coeffs += BigInteger(1, Crypto.randomBytes(key.size))
        val width = n.toString().length
        return (1..n).map { i ->
            val x = BigInteger.valueOf(i.toLong())
            // Horner from the leading 1 of the monic x^k term down to c_0.
            var y = BigInteger.ONE
            for (j in k - 1 downTo 0) y = field.mul(y, x).xor(coeffs[j])
            String.format(Locale.ROOT, "%0${width}d", i) + "-" + field.toHex(y)
        }
    }

    /**
     * Rebuild the secret from exactly the threshold number of share lines. A leading
     * `"<token>-"` (ssss-split -w) is accepted and ignored.
     */
    fun combine(parts: List<String>, hex: Boolean): ByteArray {
        if (parts.size < 2) throw SsssException(ErrorKind.NOT_ENOUGH_SHARES)
        val parsed = parts.map { parse(it) }
        val hexLen = parsed[0].second.length
        if (parsed.any { it.second.length != hexLen }) throw SsssException(ErrorKind.MALFORMED_SHARE)
        val field = Field(hexLen / 2)
        val xs = parsed.map { BigInteger.valueOf(it.first.toLong()) }
        if (xs.any { it.bitLength() > field.deg }) throw SsssException(ErrorKind.MALFORMED_SHARE)
        if (xs.toSet().size != xs.size) throw SsssException(ErrorKind.DUPLICATE_SHARE)
        val t = parsed.size
        // Lagrange at 0 over the points (x_i, y_i - x_i^t): the sum of y'_i · Π x_j / (x_i - x_j).
        var c0 = BigInteger.ZERO
        for (i in xs.indices) {
            val y = BigInteger(parsed[i].second, 16).xor(field.pow(xs[i], t))
            var num = BigInteger.ONE
            var den = BigInteger.ONE
            for (j in xs.indices) if (j != i) {
                num = field.mul(num, xs[j])
                den = field.mul(den, xs[i].xor(xs[j]))
            }
            c0 = c0.xor(field.mul(y, field.mul(num, field.inv(den))))
        }
        val bytes = field.toBytes(c0)
        val secret = if (bytes.size >= DIFFUSION_MIN_BYTES) diffuse(bytes, false) else bytes
        if (hex) return secret
        val first = secret.indexOfFirst { it.toInt() != 0 }
        return if (first < 0) ByteArray(0) else secret.copyOfRange(first, secret.size)
    }

    /** `(index, hex)` of one share line; the hex must be a whole number of bytes, 1..128. */
    private fun parse(line: String): Pair<Int, String> {
        val fields = line.trim().split('-')
        if (fields.size < 2) throw SsssException(ErrorKind.MALFORMED_SHARE)
        val idx = fields[fields.size - 2]
        val hexPart = fields[fields.size - 1]
        if (idx.isEmpty() || idx.length > 9 || !idx.all { it in '0'..'9' }) {
            throw SsssException(ErrorKind.MALFORMED_SHARE)
        }
        val x = idx.toInt()
        if (x == 0) throw SsssException(ErrorKind.MALFORMED_SHARE)
        if (hexPart.isEmpty() || hexPart.length % 2 != 0 || hexPart.length > 2 * MAX_BYTES ||
            !hexPart.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }
        ) throw SsssException(ErrorKind.MALFORMED_SHARE)
        return x to hexPart
    }

    // ---- GF(2^(8L)) ----------------------------------------------------------------------------

    private class Field(val bytes: Int) {
        val deg = bytes * 8
        /** The full reduction polynomial, x^deg term included. */
        val poly: BigInteger = BigInteger.ONE.shiftLeft(deg).setBit(0)
            .setBit(POLYS[3 * (bytes - 1)]).setBit(POLYS[3 * (bytes - 1) + 1]).setBit(POLYS[3 * (bytes - 1) + 2])

        /** Carry-less multiply, reducing whenever the x^deg bit appears. */
        fun mul(a: BigInteger, b: BigInteger): BigInteger {
            var r = BigInteger.ZERO
            for (i in b.bitLength() - 1 downTo 0) {
                r = r.shiftLeft(1)
                if (r.testBit(deg)) r = r.xor(poly)
                if (b.testBit(i)) r = r.xor(a)
            }
            return r
        }

        fun pow(a: BigInteger, e: Int): BigInteger {
            var r = BigInteger.ONE
            repeat(e) { r = mul(r, a) }
            return r
        }

        /** Inverse by the extended Euclidean algorithm over GF(2)[x]; [a] must be non-zero. */
        fun inv(a: BigInteger): BigInteger {
            var u = a
            var v = poly
            var g1 = BigInteger.ONE
            var g2 = BigInteger.ZERO
            while (u != BigInteger.ONE) {
                var j = u.bitLength() - v.bitLength()
                if (j < 0) {
                    u = v.also { v = u }
                    g1 = g2.also { g2 = g1 }
                    j = -j
                }
                u = u.xor(v.shiftLeft(j))
                g1 = g1.xor(g2.shiftLeft(j))
            }
            return g1
        }

        fun toBytes(v: BigInteger): ByteArray {
            val raw = v.toByteArray()
            // toByteArray may carry a sign byte or be shorter than the field: both are fixed here.
            val out = ByteArray(bytes)
            val n = minOf(raw.size, bytes)
            System.arraycopy(raw, raw.size - n, out, bytes - n, n)
            return out
        }

        fun toHex(v: BigInteger): String =
            toBytes(v).joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xFF) }
    }

    // ---- Diffusion layer -----------------------------------------------------------------------

    /**
     * ssss's diffusion layer over a big-endian value of [v].size (>= 8) bytes. The value is laid
     * out as 16-bit words, least significant word first and each word high byte first (an odd
     * top byte goes last); then, for every even offset i below 40·size, the 8 bytes from i on
     * (wrapping round) are run as two big-endian 32-bit halves through XTEA with an all-zero key.
     * [forward] false undoes it, walking the offsets backwards with the XTEA decryption.
     */
    private fun diffuse(v: ByteArray, forward: Boolean): ByteArray {
        val len = v.size
        val buf = ByteArray(len)
        for (w in 0 until len / 2) {
            buf[2 * w] = v[len - 2 - 2 * w]
            buf[2 * w + 1] = v[len - 1 - 2 * w]
        }
        if (len % 2 == 1) buf[len - 1] = v[0]
        if (forward) {
            var i = 0
            while (i < 40 * len) { slice(buf, i, true); i += 2 }
        } else {
            var i = 40 * len - 2
            while (i >= 0) { slice(buf, i, false); i -= 2 }
        }
        val out = ByteArray(len)
        for (w in 0 until len / 2) {
            out[len - 2 - 2 * w] = buf[2 * w]
            out[len - 1 - 2 * w] = buf[2 * w + 1]
        }
        if (len % 2 == 1) out[0] = buf[len - 1]
        return out
    }

    private fun slice(buf: ByteArray, at: Int, encrypt: Boolean) {
        val len = buf.size
        fun word(off: Int): Int {
            var r = 0
            for (j in 0 until 4) r = (r shl 8) or (buf[(at + off + j) % len].toInt() and 0xFF)
            return r
        }
        val v = intArrayOf(word(0), word(4))
        if (encrypt) xteaEncrypt(v) else xteaDecrypt(v)
        for (h in 0 until 2) for (j in 0 until 4) buf[(at + 4 * h + j) % len] = (v[h] ushr (8 * (3 - j))).toByte()
    }

    private const val DELTA = -0x61c88647 // 0x9E3779B9
    private val ZERO_KEY = IntArray(4)

    /** XTEA, 32 cycles, on the 64-bit block v[0], v[1] (Int arithmetic wraps as uint32). */
    private fun xteaEncrypt(v: IntArray) {
        var v0 = v[0]
        var v1 = v[1]
        var sum = 0
        repeat(32) {
            v0 += (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + ZERO_KEY[sum and 3])
            sum += DELTA
            v1 += (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + ZERO_KEY[(sum ushr 11) and 3])
        }
        v[0] = v0
        v[1] = v1
    }

    private fun xteaDecrypt(v: IntArray) {
        var v0 = v[0]
        var v1 = v[1]
        var sum = DELTA * 32
        repeat(32) {
            v1 -= (((v0 shl 4) xor (v0 ushr 5)) + v0) xor (sum + ZERO_KEY[(sum ushr 11) and 3])
            sum -= DELTA
            v0 -= (((v1 shl 4) xor (v1 ushr 5)) + v1) xor (sum + ZERO_KEY[sum and 3])
        }
        v[0] = v0
        v[1] = v1
    }
}
