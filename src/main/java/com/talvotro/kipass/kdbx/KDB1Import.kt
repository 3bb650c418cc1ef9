package com.talvotro.kipass.kdbx

import java.util.Calendar
import java.util.TimeZone

/**
 * KeePass 1.x (`.kdb`) reader, AES + AES-KDF only. The header is a fixed
 * 124 bytes; the content is AES-CBC encrypted with a key derived through
 * Crypto.aesKdfTransform, then held as a `0xFFFF`-terminated field stream
 * of groups and entries.
 */
object KDB1Import {

    private const val SIG1 = 0x9AA2D903.toInt()
    private const val SIG2 = 0xB54BFB65.toInt()
    private const val FLAG_AES = 2
    private const val FLAG_TWOFISH = 8

    fun looksLikeKDB1(data: ByteArray): Boolean =
        data.size >= 8 && readU32(data, 0) == SIG1 && readU32(data, 4) == SIG2

    data class Result(val imported: Int, val skipped: Int)

    class WrongCredentials : Exception("Wrong password or key file for this .kdb file.")
    class Unsupported : Exception("Unsupported .kdb cipher (only AES is supported).")
    class NotKDB1 : Exception("Not a KeePass 1.x (.kdb) file.")

    fun importKDB(
        data: ByteArray,
        password: String,
        keyFileData: ByteArray?,
        into: KdbxGroup,
    ): Result {
        if (!looksLikeKDB1(data) || data.size < 124) throw NotKDB1()

        val flags = readU32(data, 8)
        if ((flags and FLAG_AES) == 0) throw Unsupported()  // Twofish or other

        val masterSeed = data.copyOfRange(16, 32)
        val encIV = data.copyOfRange(32, 48)
        val numGroups = readU32(data, 48)
        val numEntries = readU32(data, 52)
        // Structural sanity: every group and entry needs at least a 6-byte
        // field header in the payload, so bound the counts by its size
        // before parsing anything.
        if (numGroups < 0 || numEntries < 0 ||
            numGroups.toLong() + numEntries > (data.size - 124) / 6L + 1) {
            throw NotKDB1()
        }
        val contentsHash = data.copyOfRange(56, 88)
        val transformSeed = data.copyOfRange(88, 120)
        /**
         * Masking to unsigned keeps counts above 2^31 from reading as negative.
         */
        val rounds = readU32(data, 120).toLong() and 0xFFFFFFFFL
        // Reject a zero round count and cap the CPU a header can demand.
        if (rounds < 1 || rounds > 25_000_000) throw Unsupported()
        val encrypted = data.copyOfRange(124, data.size)

        // Composite key, SHA-256 once.
        val pwHash = if (password.isEmpty()) null
            else Crypto.sha256(password.toByteArray(Charsets.UTF_8))
        /**
         * A key file of 32 bytes is used raw and one of 64 hex characters is decoded. Any other
         * content is hashed.
         */
        val kfPart = keyFileData?.let { keyFileKey(it) }
        /**
         * An empty password counts as absent, so a key file alone unlocks a file saved without a
         * password.
         */
        val masterKey = when {
            pwHash != null && kfPart != null -> Crypto.sha256(pwHash, kfPart)
            pwHash != null -> pwHash
            kfPart != null -> kfPart
            else -> throw WrongCredentials()
        }

        val transformed = Crypto.aesKdfTransform(masterKey, transformSeed, rounds)
        val finalKey = Crypto.sha256(masterSeed, transformed)

        val content = try {
            Crypto.aesCbcDecrypt(finalKey, encIV, encrypted)
        } catch (_: Exception) {
            // A padding failure under a wrong key surfaces as wrong credentials rather than a
            // crypto error.
            throw WrongCredentials()
        }
        /**
         * The hash check catches a wrong key that still decrypted with valid padding.
         */
        if (!Crypto.constantTimeEquals(Crypto.sha256(content), contentsHash)) {
            throw WrongCredentials()
        }

        return parseContent(content, numGroups, numEntries, into)
    }

    private fun keyFileKey(data: ByteArray): ByteArray {
        if (data.size == 32) return data
        if (data.size == 64) {
            val hex = hexDecode(data)
            if (hex != null) return hex
        }
        return Crypto.sha256(data)
    }

    private fun hexDecode(d: ByteArray): ByteArray? {
        val s = String(d, Charsets.US_ASCII)
        // A 64-byte input can decode to more or fewer chars if it holds non-ASCII bytes. This
        // guard keeps indexing in range.
        if (s.length != 64) return null
        return try {
            ByteArray(32) { i ->
                ((s[i * 2].digitToInt(16) shl 4) or s[i * 2 + 1].digitToInt(16)).toByte()
            }
        } catch (_: IllegalArgumentException) {
            null
        }
    }

    private fun parseContent(
        content: ByteArray,
        numGroups: Int,
        numEntries: Int,
        root: KdbxGroup,
    ): Result {
        val reader = FieldReader(content)

        // Groups are a flat list with a tree-level per group; map them to
        // our tree by level (the level-L group is a child of the nearest
        // preceding group at level L-1).
        val groupsById = HashMap<Int, KdbxGroup>()
        val levelStack = ArrayList<KdbxGroup>()  // levelStack[level] = group at that level
        levelStack.add(root)
        repeat(numGroups) {
            var id = 0; var name = ""; var level = 0
            while (true) {
                // A truncated or malformed field ends the group early. Later groups then read
                // nothing and get default id, name and level.
                val f = reader.next() ?: break
                when (f.first) {
                    0xFFFF -> break
                    0x0001 -> id = f.second.u32()
                    0x0002 -> name = f.second.asString()
                    0x0008 -> level = f.second.u16()
                }
            }
            // A level deeper than any group seen so far has no parent on the stack, so the group
            // falls back to the root instead of failing.
            if (level >= levelStack.size) level = 0
            val parent = levelStack[level]
            val g = parent.addGroup(name.ifEmpty { "Groupe" })
            groupsById[id] = g
            // Trimming the stack to level + 1 drops the deeper branches, so a later group at that
            // level cannot attach under a sibling's subtree.
            while (levelStack.size > level + 1) levelStack.removeAt(levelStack.size - 1)
            // After trimming, the stack holds at most level + 1 slots, so this either appends or
            // replaces the slot for this level.
            if (levelStack.size == level + 1) levelStack.add(g) else levelStack[level + 1] = g
        }

        var imported = 0; var skipped = 0
        repeat(numEntries) {
            var groupId = 0; var title = ""; var url = ""; var user = ""
            var pass = ""; var notes = ""; var expires: Long? = null
            while (true) {
                val f = reader.next() ?: break
                when (f.first) {
                    0xFFFF -> break
                    0x0002 -> groupId = f.second.u32()
                    0x0004 -> title = f.second.asString()
                    0x0005 -> url = f.second.asString()
                    0x0006 -> user = f.second.asString()
                    0x0007 -> pass = f.second.asString()
                    0x0008 -> notes = f.second.asString()
                    0x000C -> expires = kdb1Date(f.second)
                }
            }
            // Skip KeePass 1.x meta pseudo-entries
            // (Meta-Info / SYSTEM / "$").
            if (title == "Meta-Info" && user == "SYSTEM" && url == "$") {
                skipped++; return@repeat
            }
            // An entry with no text fields carries nothing worth keeping, so it is counted as
            // skipped, not imported.
            if (title.isEmpty() && user.isEmpty() && pass.isEmpty() && url.isEmpty() && notes.isEmpty()) {
                skipped++; return@repeat
            }
            // Entries whose group id matches no parsed group, including the default 0, land in the
            // root.
            val target = groupsById[groupId] ?: root
            val e = target.addEntry(title.ifEmpty { user }, user, pass)
            if (url.isNotEmpty()) e.url = url
            if (notes.isNotEmpty()) e.notes = notes
            if (expires != null) { e.expiryMillis = expires; e.expires = true }
            imported++
        }
        return Result(imported, skipped)
    }

    /** KeePass1 packed date: 5 bytes, 14/4/5/5/6/6 bit fields (UTC). */
    private fun kdb1Date(d: ByteArray): Long? {
        if (d.size < 5) return null
        val b = IntArray(5) { d[it].toInt() and 0xFF }
        // Example: bytes 1F 40 21 00 00 give year 2000 (0x1F << 6 | 0x40 >> 2), month 1 and day
        // 16.
        val year = (b[0] shl 6) or (b[1] shr 2)
        val month = ((b[1] and 0x03) shl 2) or (b[2] shr 6)
        val day = (b[2] shr 1) and 0x1F
        val hour = ((b[2] and 0x01) shl 4) or (b[3] shr 4)
        val minute = ((b[3] and 0x0F) shl 2) or (b[4] shr 6)
        val second = b[4] and 0x3F
        // The check runs after unpacking, so any stored year from 2999 up leaves the entry without
        // an expiry.
        if (year >= 2999) return null  // "never expires"
        val cal = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            // Clearing first zeroes the milliseconds and any fields that set() does not cover.
            clear()
            set(year, month - 1, day, hour, minute, second)
        }
        return cal.timeInMillis
    }

    /** Walks the [ushort type][uint size][data] field stream. */
    private class FieldReader(private val data: ByteArray) {
        private var off = 0

        fun next(): Pair<Int, ByteArray>? {
            if (off + 6 > data.size) return null
            val type = (data[off].toInt() and 0xFF) or ((data[off + 1].toInt() and 0xFF) shl 8)
            val size = (data[off + 2].toInt() and 0xFF) or
                ((data[off + 3].toInt() and 0xFF) shl 8) or
                ((data[off + 4].toInt() and 0xFF) shl 16) or
                ((data[off + 5].toInt() and 0xFF) shl 24)
            val start = off + 6
            // A negative size means a length of 2^31 or more. This also rejects a body running
            // past the end, and either case ends the stream.
            if (size < 0 || start + size > data.size) return null
            val body = data.copyOfRange(start, start + size)
            off = start + size
            return type to body
        }
    }

    /**
     * Short fields read as 0 instead of throwing.
     */
    private fun ByteArray.u16(): Int =
        if (size >= 2) (this[0].toInt() and 0xFF) or ((this[1].toInt() and 0xFF) shl 8) else 0

    private fun ByteArray.u32(): Int =
        if (size >= 4) (this[0].toInt() and 0xFF) or ((this[1].toInt() and 0xFF) shl 8) or
            ((this[2].toInt() and 0xFF) shl 16) or ((this[3].toInt() and 0xFF) shl 24) else 0

    private fun ByteArray.asString(): String {
        // Fields are zero-terminated.
        val end = if (isNotEmpty() && this[size - 1].toInt() == 0) size - 1 else size
        return String(this, 0, end, Charsets.UTF_8)
    }

    private fun readU32(d: ByteArray, o: Int): Int =
        (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8) or
            ((d[o + 2].toInt() and 0xFF) shl 16) or ((d[o + 3].toInt() and 0xFF) shl 24)
}
