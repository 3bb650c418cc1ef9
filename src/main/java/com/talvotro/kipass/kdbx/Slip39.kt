package com.talvotro.kipass.kdbx

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator
import org.bouncycastle.crypto.params.KeyParameter

/**
 * SLIP-0039 Shamir's Secret Sharing: splits a secret into standard SLIP-39 mnemonic
 * shares and combines them back.
 *
 * Uses the standard 1024-word list ([slip39Wordlist]), the big-endian share bit-packing,
 * and the customization-string checksum (b"shamir_extendable" when the extendable flag
 * is set, b"shamir" otherwise). The Shamir arithmetic works in GF(256) over Rijndael's
 * x^8+x^4+x^3+x+1 field, with a 4-byte HMAC digest share check and a 4-round Feistel
 * encryption of the master secret.
 *
 * [split] emits a single group: [k] is the member threshold and [n] is the share count,
 * at most 16.
 */
object Slip39 {

    private const val MAX_SHARES = 16

    private const val RADIX_BITS = 10
    private const val ID_BITS = 15
    private const val ITER_BITS = 4
    private const val CHECKSUM_WORDS = 3
    private const val METADATA_WORDS = 7 // id(2) + params(2) + checksum(3)
    private const val MIN_STRENGTH_BITS = 128
    private const val BASE_ITERATIONS = 10000
    private const val ROUND_COUNT = 4
    private const val SECRET_INDEX = 255
    private const val DIGEST_INDEX = 254
    private const val DIGEST_LENGTH = 4

    /** Metadata words plus the words needed to hold a secret of the minimum strength. */
    private val MIN_MNEMONIC_WORDS: Int get() = METADATA_WORDS + (MIN_STRENGTH_BITS + RADIX_BITS - 1) / RADIX_BITS

    class Slip39Exception(val kind: ErrorKind) : Exception(kind.name)
    enum class ErrorKind {
        INVALID_PARAMETERS, SECRET_LENGTH, MALFORMED_MNEMONIC, CHECKSUM, DIGEST,
        GROUP_MISMATCH, INSUFFICIENT_GROUPS, WRONG_SHARE_COUNT, EMPTY_MNEMONICS,
    }

    // MARK: GF(256) arithmetic over Rijndael's field (x^8 + x^4 + x^3 + x + 1)

    private val expTable = IntArray(255)
    private val logTable = IntArray(256)

    init {
        var poly = 1
        for (i in 0 until 255) {
            expTable[i] = poly
            logTable[poly] = i
            // Each step multiplies by 3 (x*2 xor x); 3 generates the whole multiplicative group,
            // so 255 steps visit every nonzero byte exactly once and logTable[0] is never set.
            poly = poly shl 1 xor poly
            // Reducing by the field polynomial whenever bit 8 is set keeps poly within 1..255.
            if (poly and 0x100 != 0) poly = poly xor 0x11b
        }
    }

    /**
     * Kotlin's % keeps the dividend's sign, so the extra +255 maps negative log sums into 0..254,
     * e.g. -3 becomes 252.
     */
    private fun mod255(x: Int): Int = ((x % 255) + 255) % 255

    private class RawShare(val x: Int, val data: ByteArray)

    // Lagrange interpolation of the shares at x, computed in log space.
    private fun interpolate(shares: List<RawShare>, x: Int): ByteArray {
        val xCoords = shares.map { it.x }
        /**
         * Repeated x values would give a zero difference, and logTable[0] holds no real logarithm,
         * so they are rejected before any log lookup.
         */
        if (xCoords.toSet().size != xCoords.size) throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC)
        val sizes = shares.map { it.data.size }.toSet()
        if (sizes.size != 1) throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC)
        val len = sizes.first()

        /**
         * Asking for a stored x returns that share as is; the log formula below would otherwise
         * take logTable[0] for the matching term.
         */
        shares.firstOrNull { it.x == x }?.let { return it.data }

        var logProd = 0
        for (s in shares) {
            // Field subtraction is xor, so this sums the logs of (x - x_j) over all shares.
            logProd += logTable[s.x xor x]
        }

        val result = ByteArray(len)
        for (share in shares) {
            var sumOther = 0
            for (s in shares) {
                // The term where s is share itself adds logTable[0], which is 0, so the sum
                // effectively covers only the other shares.
                sumOther += logTable[share.x xor s.x]
            }
            // The basis weight is the product over j != i of (x - x_j)/(x_i - x_j), in log form:
            // the full product minus the own term, minus the denominators.
            val logBasis = mod255(logProd - logTable[share.x xor x] - sumOther)
            for (i in 0 until len) {
                val sv = share.data[i].toInt() and 0xFF
                // Zero has no logarithm and contributes nothing to the sum, so it is skipped.
                if (sv == 0) continue
                result[i] = (result[i].toInt() xor expTable[mod255(logTable[sv] + logBasis)]).toByte()
            }
        }
        return result
    }

    private fun createDigest(randomData: ByteArray, sharedSecret: ByteArray): ByteArray {
        val full = Crypto.hmacSha256(randomData, sharedSecret)
        return full.copyOf(DIGEST_LENGTH)
    }

    private fun splitSecret(threshold: Int, shareCount: Int, sharedSecret: ByteArray): List<RawShare> {
        if (threshold < 1 || threshold > shareCount || shareCount > MAX_SHARES) {
            throw Slip39Exception(ErrorKind.INVALID_PARAMETERS)
        }
        // With threshold 1 every share is the secret itself; the x values still run 0 until
        // shareCount so indices stay distinct.
        if (threshold == 1) return (0 until shareCount).map { RawShare(it, sharedSecret) }

        // Together with the digest share at 254 and the secret at 255, threshold-2 random shares
        // give exactly threshold points fixing the polynomial.
        val randomShareCount = threshold - 2
        val shares = mutableListOf<RawShare>()
        for (i in 0 until randomShareCount) {
            shares += RawShare(i, Crypto.randomBytes(sharedSecret.size))
        }

        // The digest share is 4 HMAC bytes followed by this random tail, so it has the same length
        // as the secret; the secret must therefore be longer than 4 bytes.
        val randomPart = Crypto.randomBytes(sharedSecret.size - DIGEST_LENGTH)
        val digest = createDigest(randomPart, sharedSecret)

        val baseShares = shares.toMutableList()
        baseShares += RawShare(DIGEST_INDEX, digest + randomPart)
        baseShares += RawShare(SECRET_INDEX, sharedSecret)

        // Shares below randomShareCount are already the random points; the rest are evaluated on
        // the polynomial through the base points.
        for (i in randomShareCount until shareCount) {
            shares += RawShare(i, interpolate(baseShares, i))
        }
        return shares
    }

    private fun recoverSecret(threshold: Int, shares: List<RawShare>): ByteArray {
        if (threshold == 1) return shares[0].data
        val sharedSecret = interpolate(shares, SECRET_INDEX)
        val digestShare = interpolate(shares, DIGEST_INDEX)
        val digest = digestShare.copyOf(DIGEST_LENGTH)
        val randomPart = digestShare.copyOfRange(DIGEST_LENGTH, digestShare.size)
        // A mismatch means the shares were wrong or came from different splits, since the
        // interpolated secret and digest would not agree.
        if (!digest.contentEquals(createDigest(randomPart, sharedSecret))) {
            throw Slip39Exception(ErrorKind.DIGEST)
        }
        return sharedSecret
    }

    // MARK: 4-round Feistel encryption

    private fun xorBytes(a: ByteArray, b: ByteArray): ByteArray =
        ByteArray(minOf(a.size, b.size)) { (a[it].toInt() xor b[it].toInt()).toByte() }

    private fun idBytes(id: Int): ByteArray = byteArrayOf(((id shr 8) and 0xFF).toByte(), (id and 0xFF).toByte())

    private fun feistelSalt(id: Int, ext: Boolean): ByteArray =
        if (ext) ByteArray(0) else ("shamir".toByteArray() + idBytes(id))

    private fun roundFunction(i: Int, passphrase: ByteArray, e: Int, salt: ByteArray, r: ByteArray): ByteArray {
        val password = byteArrayOf(i.toByte()) + passphrase
        val salt = salt + r
        // The exponent doubles the total cost, split across the rounds: e=1 gives 20000/4 = 5000
        // PBKDF2 iterations per round.
        val iterations = (BASE_ITERATIONS shl e) / ROUND_COUNT
        return pbkdf2(password, salt, iterations, r.size)
    }

    private fun encrypt(masterSecret: ByteArray, passphrase: ByteArray, e: Int, id: Int, ext: Boolean): ByteArray {
        // An odd length would give halves of unequal size and xorBytes would drop a byte, which is
        // why split requires an even-length secret.
        var l = masterSecret.copyOfRange(0, masterSecret.size / 2)
        var r = masterSecret.copyOfRange(masterSecret.size / 2, masterSecret.size)
        val salt = feistelSalt(id, ext)
        for (i in 0 until ROUND_COUNT) {
            val f = roundFunction(i, passphrase, e, salt, r)
            val newR = xorBytes(l, f)
            l = r
            r = newR
        }
        // The halves are emitted swapped, so decrypt can run the same round structure over the
        // rounds in reverse.
        return r + l
    }

    private fun decrypt(ems: ByteArray, passphrase: ByteArray, e: Int, id: Int, ext: Boolean): ByteArray {
        var l = ems.copyOfRange(0, ems.size / 2)
        var r = ems.copyOfRange(ems.size / 2, ems.size)
        val salt = feistelSalt(id, ext)
        for (i in ROUND_COUNT - 1 downTo 0) {
            val f = roundFunction(i, passphrase, e, salt, r)
            val newR = xorBytes(l, f)
            l = r
            r = newR
        }
        return r + l
    }

    private fun pbkdf2(password: ByteArray, salt: ByteArray, rounds: Int, dkLen: Int): ByteArray {
        val gen = PKCS5S2ParametersGenerator(SHA256Digest())
        gen.init(password, salt, rounds)
        return (gen.generateDerivedParameters(dkLen * 8) as KeyParameter).key
    }

    // MARK: Checksum (customization-string checksum)

    private fun polymod(values: IntArray): Int {
        val generator = intArrayOf(
            0xE0E040, 0x1C1C080, 0x3838100, 0x7070200, 0xE0E0009,
            0x1C0C2412, 0x38086C24, 0x3090FC48, 0x21B1F890, 0x03F3F120,
        )
        var chk = 1
        for (value in values) {
            // The top 10 bits of the 30-bit state pick which generator terms fold back after
            // shifting in the next 10-bit value.
            val b = chk shr 20
            chk = (chk and 0xFFFFF) shl 10 xor value
            for (i in 0 until 10) {
                if ((b shr i) and 1 != 0) chk = chk xor generator[i]
            }
        }
        return chk
    }

    private fun customization(ext: Boolean): IntArray =
        (if (ext) "shamir_extendable" else "shamir").map { it.code }.toIntArray()

    private fun createChecksum(data: IntArray, cust: IntArray): IntArray {
        // Three zero words reserve room for the checksum, so that appending it makes the full
        // polymod come out to 1.
        val values = cust + data + intArrayOf(0, 0, 0)
        val polymod = polymod(values) xor 1
        return IntArray(CHECKSUM_WORDS) { (polymod shr (RADIX_BITS * (CHECKSUM_WORDS - 1 - it))) and 1023 }
    }

    private fun verifyChecksum(data: IntArray, cust: IntArray): Boolean = polymod(cust + data) == 1

    // MARK: Bit/word conversion (big-endian)

    private fun smallIntToWords(value: Int, count: Int): IntArray {
        var v = value
        val out = IntArray(count)
        for (i in count - 1 downTo 0) {
            out[i] = v and ((1 shl RADIX_BITS) - 1)
            v = v shr RADIX_BITS
        }
        return out
    }

    private fun wordsToSmallInt(words: IntArray): Int = words.fold(0) { acc, w -> acc * (1 shl RADIX_BITS) + w }

    private fun bytesToWords(bytes: ByteArray, wordCount: Int): IntArray {
        // Padding zero bits go at the front, e.g. 16 bytes in 13 words leaves 130-128 = 2 leading
        // zero bits.
        val padBits = wordCount * RADIX_BITS - bytes.size * 8
        val out = IntArray(wordCount)
        for ((w, _) in out.withIndex()) {
            var v = 0
            for (b in 0 until RADIX_BITS) {
                val src = w * RADIX_BITS + b - padBits
                val bit = if (src < 0) 0 else (bytes[src / 8].toInt() shr (7 - src % 8)) and 1
                v = (v shl 1) or bit
            }
            out[w] = v
        }
        return out
    }

    private fun wordsToBytes(words: IntArray, byteCount: Int): ByteArray? {
        val padBits = words.size * RADIX_BITS - byteCount * 8
        if (padBits < 0) return null
        for (i in 0 until padBits) {
            // Nonzero padding bits are refused, so each value has only one valid word encoding.
            if ((words[i / RADIX_BITS] shr (RADIX_BITS - 1 - i % RADIX_BITS)) and 1 != 0) return null
        }
        val out = ByteArray(byteCount)
        for (j in 0 until byteCount * 8) {
            val pos = padBits + j
            val bit = (words[pos / RADIX_BITS] shr (RADIX_BITS - 1 - pos % RADIX_BITS)) and 1
            out[j / 8] = ((out[j / 8].toInt() shl 1) or bit).toByte()
        }
        return out
    }

    // MARK: Split

    /**
     * Single-group standard SLIP-39 split: [k] = member threshold, [n] = share count.
     * Throws [Slip39Exception] with INVALID_PARAMETERS for k<1, k>n, k==1 with n>1,
     * or n>16.
     */
    fun split(
        secret: ByteArray,
        k: Int,
        n: Int,
        passphrase: String = "",
        extendable: Boolean = true,
        iterationExponent: Int = 1,
    ): List<String> {
        require(secret.size % 2 == 0 && secret.size * 8 >= MIN_STRENGTH_BITS) {
            throw Slip39Exception(ErrorKind.SECRET_LENGTH)
        }
        require(k in 1..n && n <= MAX_SHARES && !(k == 1 && n > 1)) {
            throw Slip39Exception(ErrorKind.INVALID_PARAMETERS)
        }

        // Two random bytes are masked down to the 15-bit identifier field.
        val id = Crypto.randomBytes(2).fold(0) { acc, b -> (acc shl 8) or (b.toInt() and 0xFF) } and ((1 shl ID_BITS) - 1)
        val pass = passphrase.toByteArray()
        val ems = encrypt(secret, pass, iterationExponent, id, extendable)

        // The single 1-of-1 group makes the group share equal to the encrypted master secret.
        val groupShares = splitSecret(1, 1, ems) // single group: 1-of-1
        val group = splitSecret(k, n, groupShares[0].data)
        return group.map { raw ->
            Share(
                identifier = id, extendable = extendable, iterationExponent = iterationExponent,
                groupIndex = 0, groupThreshold = 1, groupCount = 1,
                index = raw.x, memberThreshold = k, value = raw.data,
            ).mnemonic()
        }
    }

    // MARK: Share (de)serialization

    private class Share(
        val identifier: Int,
        val extendable: Boolean,
        val iterationExponent: Int,
        val groupIndex: Int,
        val groupThreshold: Int,
        val groupCount: Int,
        val index: Int,
        val memberThreshold: Int,
        val value: ByteArray,
    ) {
        fun words(): IntArray {
            // The first two words are 15 id bits, 1 extendable bit and 4 exponent bits, so
            // iterationExponent must stay below 16.
            var idExp = identifier shl 5
            idExp += (if (extendable) 1 else 0) shl 4
            idExp += iterationExponent
            var params = groupIndex
            // Thresholds and counts are stored minus one so that 1..16 fits in four bits.
            params = (params shl 4) + (groupThreshold - 1)
            params = (params shl 4) + (groupCount - 1)
            params = (params shl 4) + index
            params = (params shl 4) + (memberThreshold - 1)

            val valueWordCount = (value.size * 8 + RADIX_BITS - 1) / RADIX_BITS
            val words = smallIntToWords(idExp, 2) + smallIntToWords(params, 2) + bytesToWords(value, valueWordCount)
            return words + createChecksum(words, customization(extendable))
        }

        fun mnemonic(): String = words().joinToString(" ") { slip39Wordlist[it] }

        companion object {
            fun from(mnemonic: String): Share {
                val toks = mnemonic.split(' ', '\n', '\t').filter { it.isNotEmpty() }
                val wl = slip39WordIndex
                val data = toks.map { wl[it] ?: throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC) }.toIntArray()
                require(data.size >= MIN_MNEMONIC_WORDS) { throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC) }
                // Value padding is the word bits beyond a whole number of 16-bit units; over 8
                // bits would mean a spare whole byte.
                val paddingLen = RADIX_BITS * (data.size - METADATA_WORDS) % 16
                require(paddingLen <= 8) { throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC) }

                val idExp = wordsToSmallInt(data.copyOfRange(0, 2))
                val identifier = idExp shr (ITER_BITS + 1)
                val extendable = ((idExp shr ITER_BITS) and 1) == 1
                val iter = idExp and ((1 shl ITER_BITS) - 1)

                // The extendable flag chooses the customization string, so it is read before the
                // checksum can be checked.
                require(verifyChecksum(data, customization(extendable))) { throw Slip39Exception(ErrorKind.CHECKSUM) }

                val params = wordsToSmallInt(data.copyOfRange(2, 4))
                val groupIndex = (params shr 16) and 15
                val groupThreshold = (params shr 12) and 15
                val groupCount = (params shr 8) and 15
                val index = (params shr 4) and 15
                val memberThreshold = params and 15
                require(groupCount >= groupThreshold) { throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC) }

                val valueData = data.copyOfRange(4, data.size - CHECKSUM_WORDS)
                // For example, 20 value words give 200 bits, padding 8, so 192/8 = 24 bytes.
                val valueByteCount = (RADIX_BITS * valueData.size - paddingLen) / 8
                val value = wordsToBytes(valueData, valueByteCount) ?: throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC)
                return Share(
                    identifier = identifier, extendable = extendable, iterationExponent = iter,
                    groupIndex = groupIndex, groupThreshold = groupThreshold + 1, groupCount = groupCount + 1,
                    index = index, memberThreshold = memberThreshold + 1, value = value,
                )
            }
        }
    }

    // MARK: Combine

    private data class CommonKey(val id: Int, val ext: Boolean, val iter: Int, val groupThreshold: Int, val groupCount: Int)

    /** Recovery side: groups by shared identifier/parameters, recovers each group, then the master secret. */
    fun combine(mnemonics: List<String>, passphrase: String = ""): ByteArray {
        if (mnemonics.isEmpty()) throw Slip39Exception(ErrorKind.EMPTY_MNEMONICS)
        val byGroup = HashMap<Int, MutableList<Share>>()
        var common: CommonKey? = null
        for (m in mnemonics) {
            val s = Share.from(m)
            val key = CommonKey(s.identifier, s.extendable, s.iterationExponent, s.groupThreshold, s.groupCount)
            val first = common
            if (first != null) {
                // Every share must agree on id, flags and group parameters, or they cannot come
                // from one split.
                if (key != first) throw Slip39Exception(ErrorKind.GROUP_MISMATCH)
            } else {
                common = key
            }
            byGroup.getOrPut(s.groupIndex) { mutableListOf() }.add(s)
        }
        val c = common ?: throw Slip39Exception(ErrorKind.EMPTY_MNEMONICS)
        /**
         * Exactly groupThreshold distinct groups are needed, no more and no fewer.
         */
        if (byGroup.size != c.groupThreshold) throw Slip39Exception(ErrorKind.INSUFFICIENT_GROUPS)

        val groupShares = mutableListOf<RawShare>()
        for ((gi, grp) in byGroup) {
            val mt = grp[0].memberThreshold
            // The share count must equal the member threshold exactly; extra shares are refused
            // rather than ignored.
            if (grp.size != mt) throw Slip39Exception(ErrorKind.WRONG_SHARE_COUNT)
            require(grp.map { it.index }.toSet().size == grp.size) { throw Slip39Exception(ErrorKind.MALFORMED_MNEMONIC) }
            groupShares += RawShare(gi, recoverSecret(mt, grp.map { RawShare(it.index, it.value) }))
        }

        val ems = recoverSecret(c.groupThreshold, groupShares)
        val pass = passphrase.toByteArray()
        return decrypt(ems, pass, c.iter, c.id, c.ext)
    }
}
