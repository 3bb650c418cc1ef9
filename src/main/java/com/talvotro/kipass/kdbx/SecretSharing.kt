package com.talvotro.kipass.kdbx

import java.util.Locale

/**
 * Shamir's Secret Sharing over GF(2^8) (reduction polynomial 0x11D).
 *
 * Each secret byte is an independent GF(256) polynomial sampled at n distinct
 * non-zero x-coordinates; the share carries `(x_i, [f_bi(x_i) for each secret
 * byte])`. Any k of n reconstruct via Lagrange at x = 0. Share x values are
 * rendered as zero-padded 3-digit numbers (1..255).
 *
 * [Share] is a plain class (not a data class) because [Share.y] is a ByteArray;
 * equality is identity.
 */
object SecretSharing {

    enum class ErrorKind { EMPTY_SECRET, INVALID_PARAMETERS, NOT_ENOUGH_SHARES, DUPLICATE_OR_ZERO_X, INCONSISTENT_LENGTH }
    class ShamirException(val kind: ErrorKind) : Exception(kind.name)

    class Share(val x: Int, val y: ByteArray)

    // ---- GF(2^8) arithmetic, polynomial 0x11D — precomputed tables ---------------------------

    private val mulTable: IntArray = IntArray(256 * 256) { idx -> peasant(idx ushr 8, idx and 0xFF) }
    /**
     * Each non-zero a has exactly one inverse, found by scanning. invTable[0] stays 0.
     */
    private val invTable: IntArray = IntArray(256).also { t ->
        for (a in 1..255) for (cand in 1..255) if (mulTable[(a shl 8) or cand] == 1) { t[a] = cand; break }
    }

    /**
     * Masking to the low byte keeps the index inside the 65536-entry table, even for negative or
     * wide Ints.
     */
    private fun mul(a: Int, b: Int): Int = mulTable[((a and 0xFF) shl 8) or (b and 0xFF)]

    /** Multiplicative inverse from the table. 0 has no inverse (callers guarantee a!=0). */
    private fun inv(a: Int): Int = invTable[a and 0xFF]

    // ---- Split / Combine ---------------------------------------------------------------------

    /**
     * Split [secret] into [n] shares, any [k] of which reconstruct it. [xCoords],
     * if provided, pins the x values; otherwise n distinct non-zero random x are
     * drawn. Coefficients are random bytes.
     */
    fun split(secret: ByteArray, k: Int, n: Int, xCoords: IntArray? = null): List<Share> {
        if (secret.isEmpty()) throw ShamirException(ErrorKind.EMPTY_SECRET)
        // The check k ≥ 2 rules out k = 1, where every share would equal the secret. The limit n ≤
        // 255 holds because only 255 non-zero x values exist.
        if (k < 2 || k > n || n > 255) throw ShamirException(ErrorKind.INVALID_PARAMETERS)

        val xs: IntArray = if (xCoords != null) {
            // The toSet() size check rejects duplicate x values, which would make the Lagrange
            // denominators zero in combine.
            if (xCoords.size != n || xCoords.toSet().size != n || xCoords.contains(0))
                throw ShamirException(ErrorKind.DUPLICATE_OR_ZERO_X)
            xCoords
        } else randomDistinctX(n)

        // coeffs[bi][j] for j in 0..k-1; coeffs[bi][0] = secret byte (constant term).
        val rnd = Crypto.randomBytes((k - 1) * secret.size)
        val out = Array(n) { ByteArray(secret.size) }
        for (bi in secret.indices) {
            val coeffs = IntArray(k)
            coeffs[0] = secret[bi].toInt() and 0xFF
            // Each secret byte uses its own k−1 random bytes at offset bi·(k−1). Reusing
            // coefficients across bytes would correlate the shares.
            for (j in 1 until k) coeffs[j] = rnd[bi * (k - 1) + (j - 1)].toInt() and 0xFF
            for (si in 0 until n) {
                // Horner from top coefficient, evaluated at x_si, in GF(2^8).
                val x = xs[si]
                var acc = 0
                // Horner's form is ((c_{k-1}·x ⊕ c_{k-2})·x ⊕ …) ⊕ c_0. For k = 2 this is c_1·x ⊕
                // secret.
                for (j in k - 1 downTo 0) acc = mul(acc, x) xor coeffs[j]
                out[si][bi] = acc.toByte()
            }
        }
        return (0 until n).map { Share(xs[it], out[it]) }
    }

    /** Reconstruct the secret from exactly the supplied shares (caller supplies k of them). */
    fun combine(shares: List<Share>): ByteArray {
        if (shares.size < 2) throw ShamirException(ErrorKind.NOT_ENOUGH_SHARES)
        val len = shares[0].y.size
        // Shares of unequal length cannot come from the same split. An empty y carries no bytes to
        // recover.
        if (len == 0 || shares.any { it.y.size != len }) throw ShamirException(ErrorKind.INCONSISTENT_LENGTH)
        val xs = shares.map { it.x }
        if (xs.toSet().size != xs.size || xs.contains(0)) throw ShamirException(ErrorKind.DUPLICATE_OR_ZERO_X)

        // Lagrange basis at x = 0: λ_i = Π_{j≠i} x_j / (x_j ⊕ x_i).
        val basis = IntArray(shares.size)
        for (i in shares.indices) {
            var num = 1
            var den = 1
            for (j in shares.indices) if (j != i) {
                num = mul(num, xs[j])
                // In GF(2^8), subtraction is XOR, so x_j − x_i becomes xs[i] xor xs[j]. It is
                // non-zero because duplicate x values were rejected above, so inv(den) is defined.
                den = mul(den, xs[i] xor xs[j])
            }
            // The product of non-zero field elements is never zero. This makes den non-zero, which
            // inv requires.
            basis[i] = mul(num, inv(den))
        }
        val secret = ByteArray(len)
        for (bi in 0 until len) {
            var acc = 0
            // Addition in GF(2^8) is XOR, so this sums y_i·λ_i for each share. With fewer than k
            // shares the result is a wrong byte, not an error.
            for (i in shares.indices) acc = acc xor mul(shares[i].y[bi].toInt() and 0xFF, basis[i])
            secret[bi] = acc.toByte()
        }
        return secret
    }

    // ---- Share naming ------------------------------------------------------------------------

    /** Render x as a zero-padded 3-digit string (e.g. `001`). */
    fun gfshareSuffix(x: Int): String = String.format(Locale.ROOT, "%03d", x)

    /** Parse x (1..255) from a filename ending in a 3-digit extension; null if not a valid share name. */
    fun gfshareXFromFilename(name: String): Int? {
        val dot = name.lastIndexOf('.')
        if (dot < 0 || dot + 1 >= name.length) return null
        val suffix = name.substring(dot + 1)
        // Exactly three decimal digits are required, matching gfshareSuffix output. A name like
        // "a.01" is rejected.
        if (suffix.length != 3 || !suffix.all { it in '0'..'9' }) return null
        val x = suffix.toIntOrNull() ?: return null
        return if (x in 1..255) x else null
    }

    /**
     * The text form of one share: `"<NNN>-<hex(y)>"`, where NNN is the 3-digit
     * zero-padded x and the y bytes are lowercase hex. Carrying the x inside the
     * value avoids relying on filename parsing.
     */
    fun shareText(s: Share): String =
        gfshareSuffix(s.x) + "-" + s.y.joinToString("") { String.format(Locale.ROOT, "%02x", it.toInt() and 0xFF) }

    /** Parse a `"<x>-<HEX>"` share value back into a [Share]; null if malformed. */
    fun parseShareText(text: String): Share? {
        val t = text.trim()
        val dash = t.indexOf('-'); if (dash < 0) return null
        // An all-digit check before toIntOrNull rejects signs such as "+1", which toIntOrNull
        // would otherwise accept.
        val xStr = t.substring(0, dash); if (xStr.isEmpty() || !xStr.all { it in '0'..'9' }) return null
        val x = xStr.toIntOrNull() ?: return null; if (x !in 1..255) return null
        val hex = t.substring(dash + 1); if (hex.isEmpty() || hex.length % 2 != 0) return null
        if (!hex.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) return null
        val y = ByteArray(hex.length / 2)
        var i = 0
        while (i < hex.length) {
            val v = hex.substring(i, i + 2).toIntOrNull(16) ?: return null
            y[i / 2] = v.toByte()
            i += 2
        }
        return Share(x, y)
    }

    private fun randomDistinctX(n: Int): IntArray {
        val seen = HashSet<Int>()
        val result = ArrayList<Int>(n)
        var guard = 0
        while (result.size < n) {
            // This caps the refill rounds. When n ≤ 255 and the bytes are uniform, a batch of
            // max(2n, 32) bytes almost always finishes in a few rounds.
            if (++guard >= 1000) throw ShamirException(ErrorKind.INVALID_PARAMETERS)
            for (b in Crypto.randomBytes(maxOf(n * 2, 32))) {
                val v = b.toInt() and 0xFF
                // Zero is skipped because f(0) is the secret byte itself, and a share at x = 0
                // would expose it.
                if (v != 0 && seen.add(v)) { result.add(v); if (result.size == n) break }
            }
        }
        return result.toIntArray()
    }

    /** Russian-peasant GF(2^8) multiply, reduction 0x11D — used only to build the table. */
    private fun peasant(a0: Int, b0: Int): Int {
        var a = a0; var b = b0; var p = 0
        for (i in 0 until 8) {
            if (b and 1 != 0) p = p xor a
            val hi = a and 0x80
            a = (a shl 1) and 0xFF
            // Shifting a set bit 7 out means x^8 appeared, so it is reduced by XORing the low byte
            // of 0x11D. For example, 0x80·2 = 0x100, which reduces to 0x1D.
            if (hi != 0) a = a xor 0x1D   // 0x11D’s low byte (x^4+x^3+x^2+1)
            b = b shr 1
        }
        return p
    }
}
