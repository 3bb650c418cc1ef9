package com.talvotro.kipass.kdbx

/**
 * Recovery quorum: a secret is sealed under a fresh random 32-byte key, and that
 * key is split into N parts with the chosen [ShamirFormat], any K of which rebuild
 * it. The bundle (magic, version, format byte, K, sealed envelope) plus any K parts
 * recover the secret.
 */
object RecoveryShares {

    const val keyLength = 32

    private val magic = "KIREC".toByteArray(Charsets.US_ASCII)
    // v2 = v1 + one byte holding K, so a recovery attempt tries the right quorum
    // size in one shot instead of probing sizes; v1 stays readable.
    private const val version = 2

    enum class ErrorKind { MALFORMED_BUNDLE, MALFORMED_PARTS, WRONG_KEY }

    class RecoveryException(val kind: ErrorKind) : Exception(kind.name)

    /** Returned by [create]: the bundle to store, plus the N parts to hand out. */
    class Created(val bundle: ByteArray, val parts: List<String>)

    /**
     * Create a recovery package for [secret]: seal it under a fresh 32-byte key,
     * then split that key into [n] parts with quorum [k] (bundle + any k parts
     * recover it).
     */
    fun create(
        secret: ByteArray,
        k: Int,
        n: Int,
        format: ShamirFormat = ShamirFormat.SSSS
    ): Created {
        val key = Crypto.randomBytes(keyLength)
        val envelope = KeyEnvelope.seal(secret, key)
        val parts = format.splitKey(key, k, n)
        /**
         * Layout is magic, version, format byte, K, envelope. K is clamped into one byte; the
         * unchecked cast would wrap, so 300 would become 44.
         */
        val bundle = magic + byteArrayOf(version.toByte(), format.byte.toByte(), k.coerceIn(0, 255).toByte()) + envelope
        return Created(bundle, parts)
    }

    /** Scheme a recovery bundle was created under. */
    fun formatOfBundle(bundle: ByteArray): ShamirFormat = parse(bundle).format

    /**
     * Recover the envelope key from [bundle] + >= K [parts], and return the
     * serialized secret. Throws RecoveryException(WRONG_KEY) if too few or tampered,
     * RecoveryException(MALFORMED_BUNDLE) if the bundle can't be read.
     */
    fun recover(bundle: ByteArray, parts: List<String>): ByteArray {
        val h = parse(bundle)
        val envelope = bundle.copyOfRange(h.envelopeStart, bundle.size)
        // v2: K is known — go straight to that quorum. v1: try each size, largest first.
        val sizes = h.k?.takeIf { it in 2..parts.size }?.let { listOf(it) }
            ?: ((maxOf(2, parts.size) downTo 2).toList())
        // Bound the worst case (a wrong/garbled part, or many redundant parts): stop
        // probing and report WRONG_KEY fast instead of grinding through C(n, k).
        var budget = 200_000
        for (t in sizes) {
            // This guards the v1 range too: with one part the range is just 2, which is skipped
            // here.
            if (t < 2 || t > parts.size) continue
            var hit: ByteArray? = null
            forEachCombination(parts.size, t) subset@{ idx ->
                if (--budget < 0) return@subset true
                val combo = idx.map { parts[it] }
                try {
                    val key = h.format.combineKey(combo)
                    hit = KeyEnvelope.open(envelope, key)
                    return@subset true
                } catch (_: Exception) {
                    return@subset false
                }
            }
            hit?.let { return it }
        }
        throw RecoveryException(ErrorKind.WRONG_KEY)
    }

    private class Header(val format: ShamirFormat, val k: Int?, val envelopeStart: Int)

    private fun parse(bundle: ByteArray): Header {
        val baseLen = magic.size + 2
        /**
         * The bundle must be longer than magic plus version and format bytes, so an envelope of at
         * least one byte follows.
         */
        if (bundle.size <= baseLen || !bundle.copyOfRange(0, magic.size).contentEquals(magic))
            throw RecoveryException(ErrorKind.MALFORMED_BUNDLE)
        val ver = bundle[magic.size].toInt() and 0xFF
        val format = ShamirFormat.fromByte(bundle[magic.size + 1].toInt() and 0xFF)
            ?: throw RecoveryException(ErrorKind.MALFORMED_BUNDLE)
        return when (ver) {
            1 -> Header(format, null, baseLen)
            2 -> {
                if (bundle.size <= baseLen + 1) throw RecoveryException(ErrorKind.MALFORMED_BUNDLE)
                // A stored K below 2 is read as unknown, so recover falls back to probing every
                // size.
                Header(format, (bundle[baseLen].toInt() and 0xFF).takeIf { it >= 2 }, baseLen + 1)
            }
            else -> throw RecoveryException(ErrorKind.MALFORMED_BUNDLE)
        }
    }

    /** Visit every index combination of size [k] from [0, count). Stops when [body] is true. */
    private inline fun forEachCombination(count: Int, k: Int, body: (IntArray) -> Boolean) {
        if (k <= 0 || k > count) return
        val idx = IntArray(k) { it }
        while (true) {
            if (body(idx)) return
            var i = k - 1
            // Finds the rightmost index still below its highest allowed value, count - k + i. For
            // count 5 and k 3, [0,3,4] advances at position 0 to [1,2,3].
            while (i >= 0 && idx[i] == count - k + i) i--
            if (i < 0) return
            idx[i]++
            for (j in i + 1 until k) idx[j] = idx[j - 1] + 1
        }
    }

}
