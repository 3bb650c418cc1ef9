package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream
import org.bouncycastle.crypto.engines.TwofishEngine
import org.bouncycastle.crypto.modes.CBCBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * Password Safe v3 (`.psafe3`) reader. Layout: "PWS3" | salt (32) | iterations (u32 LE) |
 * SHA-256(P') | B1..B4 | IV (16) | Twofish-CBC fields | "PWS3-EOFPWS3-EOF" | HMAC (32).
 * P' is the stretched password; B1..B4 hold the record key K and the HMAC key L, each
 * Twofish-ECB encrypted under P'. The HMAC-SHA256 (key L) covers the data of every field.
 * The header's fields end at the first END (0xff) field, and every record ends at one.
 */
object PwSafe3Import {

    private val TAG = "PWS3".toByteArray(Charsets.US_ASCII)
    private val EOF = "PWS3-EOFPWS3-EOF".toByteArray(Charsets.US_ASCII)
    /** Tag + salt + iterations + H(P') + B1..B4 + IV. */
    private const val PREAMBLE = 152
    private const val END = 0xff
    /** Caps the CPU a (corrupt or hostile) iteration count can demand. */
    private const val MAX_ITER = 1L shl 26

    data class Result(val imported: Int, val skipped: Int)

    /** The stretched-password check or the HMAC failed: wrong master password or damaged file. */
    class IntegrityCheckFailed : Exception("Wrong master password or damaged Password Safe file.")

    fun looksLike(data: ByteArray): Boolean =
        data.size >= 4 && data.copyOfRange(0, 4).contentEquals(TAG)

    fun importFile(data: ByteArray, password: String, into: KdbxGroup): Result {
        if (!looksLike(data) || data.size < PREAMBLE + EOF.size + 32) throw IntegrityCheckFailed()
        val salt = data.copyOfRange(4, 36)
        val iter = readU32(data, 36).toLong() and 0xFFFFFFFFL
        if (iter > MAX_ITER) throw IntegrityCheckFailed()

        // Key stretching: X0 = SHA-256(password || salt), then iter more rounds of SHA-256.
        var p = Crypto.sha256(password.toByteArray(Charsets.UTF_8), salt)
        for (i in 0 until iter) p = Crypto.sha256(p)
        if (!Crypto.constantTimeEquals(Crypto.sha256(p), data.copyOfRange(40, 72))) throw IntegrityCheckFailed()

        // B1..B4 → K (record key) and L (HMAC key), Twofish-ECB under P'.
        val ecb = TwofishEngine().apply { init(false, KeyParameter(p)) }
        val keys = ByteArray(64)
        for (b in 0 until 4) ecb.processBlock(data, 72 + b * 16, keys, b * 16)
        val k = keys.copyOfRange(0, 32)
        val l = keys.copyOfRange(32, 64)

        // The encrypted part runs from the IV up to the plaintext EOF block.
        var end = PREAMBLE
        while (end + 16 <= data.size && !data.copyOfRange(end, end + 16).contentEquals(EOF)) end += 16
        if (end + 16 + 32 > data.size) throw IntegrityCheckFailed()
        val plain = ByteArray(end - PREAMBLE)
        val cbc = CBCBlockCipher.newInstance(TwofishEngine())
        cbc.init(false, ParametersWithIV(KeyParameter(k), data.copyOfRange(136, PREAMBLE)))
        for (off in plain.indices step 16) cbc.processBlock(data, PREAMBLE + off, plain, off)

        val fields = readFields(plain) ?: throw IntegrityCheckFailed()
        val macData = ByteArrayOutputStream().apply { fields.forEach { write(it.second) } }.toByteArray()
        val storedMac = data.copyOfRange(end + 16, end + 48)
        if (!Crypto.constantTimeEquals(Crypto.hmacSha256(l, macData), storedMac)) throw IntegrityCheckFailed()

        // Only verified data reaches the target group.
        var imported = 0; var skipped = 0
        var inHeader = true
        val record = HashMap<Int, ByteArray>()
        for ((type, value) in fields) {
            if (type != END) { if (!inHeader) record[type] = value; continue }
            if (inHeader) { inHeader = false; continue }
            if (importRecord(record, into)) imported++ else skipped++
            record.clear()
        }
        // Fields after the last END belong to no complete record and are ignored.
        return Result(imported, skipped)
    }

    /** Returns false (skipped) for a record with no title, username or password. */
    private fun importRecord(r: Map<Int, ByteArray>, root: KdbxGroup): Boolean {
        fun text(type: Int) = r[type]?.toString(Charsets.UTF_8).orEmpty()
        val title = text(0x03); val user = text(0x04); val pass = text(0x06)
        if (title.isEmpty() && user.isEmpty() && pass.isEmpty()) return false

        val e = groupFor(root, text(0x02)).addEntry(title.ifEmpty { user }, user, pass)
        // Notes written on Windows carry CRLF line ends.
        text(0x05).replace("\r\n", "\n").let { if (it.isNotEmpty()) e.notes = it }
        text(0x0d).let { if (it.isNotEmpty()) e.url = it }
        for ((type, key, protect) in EXTRA) {
            val v = text(type)
            if (v.isNotEmpty()) e.setStringField(key, v, protect)
        }
        // Password expiry: u32 seconds since 1970, 0 means never.
        val expiry = r[0x0a]?.takeIf { it.size >= 4 }?.let { readU32(it, 0).toLong() and 0xFFFFFFFFL } ?: 0L
        if (expiry != 0L) { e.expiryMillis = expiry * 1000; e.expires = true }
        return true
    }

    /** Record fields kept as custom fields: type, key, protected. */
    private val EXTRA = listOf(
        Triple(0x14, "Email", false),
        Triple(0x1c, "Card Number", true),
        Triple(0x1d, "Expiration", false),
        Triple(0x1e, "CVV", true),
        Triple(0x1f, "PIN", true),
    )

    /** Finds or creates the subgroup chain for a dot-separated group path under [root]. */
    private fun groupFor(root: KdbxGroup, path: String): KdbxGroup {
        var g = root
        for (name in splitPath(path)) g = g.subgroups.firstOrNull { it.name == name } ?: g.addGroup(name)
        return g
    }

    /** Splits at unescaped dots; a backslash makes the next character literal ("\." is a dot). */
    private fun splitPath(path: String): List<String> {
        val out = ArrayList<String>()
        val cur = StringBuilder()
        var i = 0
        while (i < path.length) {
            val c = path[i]
            when {
                c == '\\' && i + 1 < path.length -> cur.append(path[++i])
                c == '.' -> { out.add(cur.toString()); cur.setLength(0) }
                else -> cur.append(c)
            }
            i++
        }
        out.add(cur.toString())
        return out.filter { it.isNotEmpty() }
    }

    /**
     * Splits decrypted blocks into (type, data) fields. A field's first block holds its length
     * (u32 LE), its type and up to 11 data bytes; the data runs on into whole 16-byte blocks.
     * Returns null when a length runs past the end.
     */
    private fun readFields(plain: ByteArray): List<Pair<Int, ByteArray>>? {
        val out = ArrayList<Pair<Int, ByteArray>>()
        var off = 0
        while (off + 16 <= plain.size) {
            val len = readU32(plain, off)
            if (len < 0 || len > plain.size - off - 5) return null
            out.add((plain[off + 4].toInt() and 0xFF) to plain.copyOfRange(off + 5, off + 5 + len))
            off += (len + 5 + 15) / 16 * 16
        }
        return out
    }

    private fun readU32(d: ByteArray, o: Int): Int =
        (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8) or
            ((d[o + 2].toInt() and 0xFF) shl 16) or ((d[o + 3].toInt() and 0xFF) shl 24)
}
