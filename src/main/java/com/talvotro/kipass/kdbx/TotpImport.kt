package com.talvotro.kipass.kdbx

import java.net.URI
import java.net.URLDecoder
import java.util.Base64

/**
 * Imports one-time code secrets pasted as text, one per line, into a KeePass group:
 *
 * - `otpauth://totp/Issuer:name?secret=…&issuer=…` (or `hotp`): one entry, the line kept as-is
 *   in the protected `otp` field;
 * - `otpauth-migration://offline?data=<base64>`: an authenticator app's export, whose protobuf
 *   payload holds any number of accounts, each becoming one entry with its rebuilt `otpauth://`
 *   URI.
 *
 * Blank lines are ignored; any other line that cannot be read counts as skipped.
 */
object TotpImport {

    /**
     * Counts are per entry, not per line: one migration line can add many entries, and each of its
     * accounts without a secret adds one skip.
     */
    data class Result(val imported: Int, val skipped: Int)

    /**
     * At least one Base32 character, either case, then optional '=' padding, so an empty or
     * missing secret never matches.
     */
    private val BASE32_SECRET = Regex("^[A-Za-z2-7]+=*$")

    fun importText(text: String, into: KdbxGroup): Result {
        var imported = 0
        var skipped = 0
        for (raw in text.lines()) {
            val line = raw.trim()
            if (line.isEmpty()) continue
            when {
                line.startsWith("otpauth-migration:", ignoreCase = true) -> {
                    // A throw anywhere in the payload drops the whole line, including accounts
                    // read before the fault; it counts as one skip.
                    val accounts = runCatching { migrationAccounts(line) }.getOrNull()
                    if (accounts == null) { skipped++; continue }
                    for ((account, counter) in accounts) {
                        if (account.secretBase32.isEmpty()) { skipped++; continue }
                        // The rebuilt URI carries no counter, so an HOTP account's one is appended.
                        val uri = account.otpauthUri + if (!account.isTotp && counter > 0) "&counter=$counter" else ""
                        addEntry(into, account.label, account.name, uri)
                        imported++
                    }
                }
                line.startsWith("otpauth:", ignoreCase = true) -> {
                    // A null result covers a malformed URI, a wrong scheme or type, and a missing
                    // or non-Base32 secret.
                    val parsed = parseOtpauth(line)
                    if (parsed == null) { skipped++; continue }
                    addEntry(into, title(parsed.first, parsed.second), parsed.second, line)
                    imported++
                }
                else -> skipped++
            }
        }
        return Result(imported, skipped)
    }

    private fun addEntry(group: KdbxGroup, title: String, username: String, otp: String) {
        // The entry has an empty password; the secret lives only in the protected `otp` field.
        group.addEntry(title, username, "").setStringField("otp", otp, protect = true)
    }

    /** Same rule as [MigrationAccount.label]: `Issuer (name)`, or whichever is present. */
    private fun title(issuer: String, name: String): String =
        if (issuer.isNotEmpty() && name.isNotEmpty() && issuer != name) "$issuer ($name)" else issuer.ifEmpty { name }

    /** (issuer, account name) of a usable `otpauth://totp|hotp/…` URI with a Base32 secret, or null. */
    private fun parseOtpauth(line: String): Pair<String, String>? {
        // Labels are often pasted with plain spaces, which URI refuses.
        val uri = runCatching { URI(line.replace(" ", "%20")) }.getOrNull() ?: return null
        // A URI without a scheme has a null scheme, which this comparison rejects.
        if (!uri.scheme.equals("otpauth", ignoreCase = true)) return null
        val kind = uri.host?.lowercase()
        if (kind != "totp" && kind != "hotp") return null
        val params = query(uri.rawQuery)
        // Spaces inside the secret are dropped before the Base32 check.
        val secret = params["secret"]?.replace(" ", "").orEmpty()
        if (!BASE32_SECRET.matches(secret)) return null
        // The path comes back percent-decoded, so "/Acme:bob%20s" gives the label "Acme:bob s".
        val label = uri.path.orEmpty().removePrefix("/")
        val labelIssuer = label.substringBefore(':', "").trim()
        // Without a colon, "/bob" gives an empty label issuer and the name "bob".
        val name = label.substringAfter(':').trim()
        // A non-blank `issuer` parameter wins over the label prefix.
        val issuer = params["issuer"]?.trim().orEmpty().ifEmpty { labelIssuer }
        return issuer to name
    }

    /**
     * Keys are lowercased and a repeated key keeps its last value; parts without '=' are ignored.
     */
    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            // Only the first '=' splits, so Base64 padding stays in the value.
            it.substringBefore('=').lowercase() to percentDecode(it.substringAfter('='))
        }

    /** Percent-decoding that keeps '+' (a Base64 character, not a space, in these URIs). */
    private fun percentDecode(s: String): String = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")

    /**
     * The accounts of an `otpauth-migration://offline?data=…` URI, each with its HOTP counter.
     * Throws on anything unreadable.
     */
    internal fun migrationAccounts(line: String): List<Pair<MigrationAccount, Long>> {
        val uri = URI(line)
        val data = query(uri.rawQuery)["data"] ?: throw IllegalArgumentException("no data")
        // Accept the URL-safe alphabet and missing padding as well.
        val b64 = data.filterNot { it.isWhitespace() }.replace('-', '+').replace('_', '/').trimEnd('=')
        // A 10-character body gets (4 - 2) % 4 = 2 '=', a 12-character body none.
        val payload = Base64.getDecoder().decode(b64 + "=".repeat((4 - b64.length % 4) % 4))
        val out = ArrayList<Pair<MigrationAccount, Long>>()
        // MigrationPayload: field 1 is a repeated OtpParameters; the batch fields are ignored.
        ProtoReader(payload).forEachField { field, reader ->
            if (field == 1 && reader.wireType == 2) out.add(otpParameters(reader.bytes()))
            else reader.skip()
        }
        return out
    }

    private fun otpParameters(bytes: ByteArray): Pair<MigrationAccount, Long> {
        var secret = ByteArray(0)
        var name = ""
        var issuer = ""
        // Fields absent from the account stay 0 and fall through to the defaults below.
        var algorithm = 0L
        var digits = 0L
        var type = 0L
        var counter = 0L
        ProtoReader(bytes).forEachField { field, r ->
            when {
                field == 1 && r.wireType == 2 -> secret = r.bytes()
                field == 2 && r.wireType == 2 -> name = r.bytes().toString(Charsets.UTF_8)
                field == 3 && r.wireType == 2 -> issuer = r.bytes().toString(Charsets.UTF_8)
                field == 4 && r.wireType == 0 -> algorithm = r.varint()
                field == 5 && r.wireType == 0 -> digits = r.varint()
                field == 6 && r.wireType == 0 -> type = r.varint()
                field == 7 && r.wireType == 0 -> counter = r.varint()
                else -> r.skip()
            }
        }
        // Some exports repeat the issuer in the name ("Acme:bob"); the URI label adds it back.
        if (issuer.isNotEmpty() && name.startsWith("$issuer:")) name = name.removePrefix("$issuer:").trim()
        val account = MigrationAccount(
            name = name,
            issuer = issuer,
            secretBase32 = base32(secret),
            digits = if (digits == 2L) 8 else 6,
            period = 30,
            algorithm = when (algorithm) { 2L -> "SHA256"; 3L -> "SHA512"; 4L -> "MD5"; else -> "SHA1" },
            // 1 is HOTP; 2 and an unspecified type are TOTP.
            isTotp = type != 1L,
        )
        return account to counter
    }

    /** RFC 4648 Base32 without padding, as otpauth URIs carry it. */
    private fun base32(data: ByteArray): String {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in data) {
            // The Int overflows on long secrets, but only the low bits are ever read (at most 12
            // pending), so the output stays correct.
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(alphabet[(buffer shr (bits - 5)) and 31])
                bits -= 5
            }
        }
        // Leftover bits are zero-padded to five: one byte 0xFF gives 11111 ("7") then 11100 ("4"),
        // so "74".
        if (bits > 0) sb.append(alphabet[(buffer shl (5 - bits)) and 31])
        return sb.toString()
    }

    /** A minimal protobuf reader: varint and length-delimited fields, others skipped. */
    private class ProtoReader(private val buf: ByteArray) {
        private var pos = 0
        var wireType = 0
            private set

        fun forEachField(body: (field: Int, reader: ProtoReader) -> Unit) {
            while (pos < buf.size) {
                val key = varint()
                // The key packs field << 3 | wire type: 0x0A is field 1, type 2.
                wireType = (key and 7).toInt()
                val field = (key ushr 3).toInt()
                // Field 0, or a key too large for Int that turns non-positive, is rejected.
                if (field <= 0) throw IllegalArgumentException("bad field")
                body(field, this)
            }
        }

        fun varint(): Long {
            var result = 0L
            var shift = 0
            while (true) {
                // More than ten bytes, or running past the buffer end, throws instead of looping
                // or reading past it.
                if (pos >= buf.size || shift > 63) throw IllegalArgumentException("bad varint")
                val b = buf[pos++].toInt()
                result = result or ((b and 0x7f).toLong() shl shift)
                if (b and 0x80 == 0) return result
                shift += 7
            }
        }

        fun bytes(): ByteArray {
            val len = varint()
            // Comparing with the remaining count avoids pos + len overflowing; a huge varint reads
            // as negative.
            if (len < 0 || len > buf.size - pos) throw IllegalArgumentException("bad length")
            return buf.copyOfRange(pos, pos + len.toInt()).also { pos += len.toInt() }
        }

        fun skip() {
            when (wireType) {
                0 -> varint()
                // Wire type 1 is a fixed 64-bit value and 5 a fixed 32-bit one.
                1 -> advance(8)
                2 -> bytes()
                5 -> advance(4)
                else -> throw IllegalArgumentException("unsupported wire type $wireType")
            }
        }

        private fun advance(n: Int) {
            // Same overflow-free bound as in bytes().
            if (n > buf.size - pos) throw IllegalArgumentException("truncated")
            pos += n
        }
    }
}
