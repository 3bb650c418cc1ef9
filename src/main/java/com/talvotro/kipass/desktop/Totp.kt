package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxEntry
import java.net.URLDecoder
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.pow

/** TOTP/HOTP parsing and code generation (desktop). */
object Totp {
    /** Build a TotpConfig from any supported KeePass TOTP storage, or null. */
    fun config(entry: KdbxEntry): TotpConfig? {
        // An "otp" field wins over the "TOTP Seed" pair even when it fails to parse; the result is
        // then null.
        entry.stringField("otp").let { if (it.isNotEmpty()) return fromString(it) }
        val seed = entry.stringField("TOTP Seed")
        if (seed.isNotEmpty()) {
            val secret = base32Decode(seed) ?: return null
            var period = 30
            var digits = 6
            // Settings need at least "period;digits"; fewer parts leave both defaults.
            entry.stringField("TOTP Settings").split(";").let { parts ->
                if (parts.size >= 2) {
                    parts[0].toIntOrNull()?.takeIf { it > 0 }?.let { period = it }
                    // A non-numeric digits part keeps the default 6; out-of-range values are
                    // clamped to 1..10.
                    parts[1].toIntOrNull()?.let { digits = it.coerceIn(1, 10) }
                }
            }
            return TotpConfig(secret, digits = digits, period = period)
        }
        return null
    }

    /** Parse a raw otp value (otpauth:// URI, key=value, or bare base32). */
    fun fromString(value: String): TotpConfig? {
        val v = value.trim()
        if (v.startsWith("otpauth://", ignoreCase = true)) return parseUri(v)
        parseKeyValue(v)?.let { return it }
        // A bare secret tolerates spaces and dashes; any other non-base32 character yields null.
        val base32 = v.uppercase().filter { it != ' ' && it != '-' }
        return base32Decode(base32)?.let { TotpConfig(secret = it) }
    }

    fun code(c: TotpConfig, nowSeconds: Long): String {
        val counter = c.counter ?: (nowSeconds / c.period)
        // Counter is written big-endian into 8 bytes, e.g. counter 1 gives 00 00 00 00 00 00 00
        // 01.
        val msg = ByteArray(8) { i -> ((counter shr (8 * (7 - i))) and 0xff).toByte() }
        val mac = Mac.getInstance(c.algorithm)
        mac.init(SecretKeySpec(c.secret, c.algorithm))
        val h = mac.doFinal(msg)
        // Dynamic truncation: the low 4 bits of the last MAC byte pick a 4-byte window, and the
        // top bit is masked so the value stays non-negative.
        val off = h[h.size - 1].toInt() and 0x0f
        val bin = ((h[off].toInt() and 0x7f) shl 24) or
            ((h[off + 1].toInt() and 0xff) shl 16) or
            ((h[off + 2].toInt() and 0xff) shl 8) or
            (h[off + 3].toInt() and 0xff)
        if (c.steam) {
            val alphabet = "23456789BCDFGHJKMNPQRTVWXY"
            var full = bin
            // Steam codes are always 5 characters from this 26-symbol alphabet, least significant
            // digit first, and ignore digits.
            return buildString { repeat(5) { append(alphabet[full % 26]); full /= 26 } }
        }
        // With digits 10 the modulus exceeds Int range and toInt saturates to Int.MAX_VALUE.
        val otp = bin % 10.0.pow(c.digits).toInt()
        return otp.toString().padStart(c.digits, '0')
    }

    /**
     * At an exact period boundary this returns the full period, e.g. 30, never 0.
     */
    fun secondsRemaining(c: TotpConfig, nowSeconds: Long): Int =
        (c.period - (nowSeconds % c.period)).toInt()

    private fun splitUri(uri: String): Pair<String, Map<String, String>> {
        val afterScheme = uri.substringAfter("://", "")
        val host = afterScheme.substringBefore('?').substringBefore('/').lowercase()
        val query = afterScheme.substringAfter('?', "")
        val params = query.split("&").mapNotNull {
            val kv = it.split("=", limit = 2)
            if (kv.size == 2 && kv[0].isNotEmpty()) kv[0].lowercase() to urlDecode(kv[1]) else null
        }.toMap()
        return host to params
    }

    private fun urlDecode(s: String): String =
        runCatching { URLDecoder.decode(s, "UTF-8") }.getOrDefault(s)

    private fun parseUri(uri: String): TotpConfig? {
        val (host, p) = splitUri(uri)
        val secret = p["secret"] ?: return null
        val secretBytes = base32Decode(secret) ?: return null
        val period = p["period"]?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val steam = p["encoder"]?.lowercase() == "steam" ||
            p["issuer"]?.lowercase() == "steam" || host == "steam"
        val digits = if (steam) 5 else (p["digits"]?.toIntOrNull()?.coerceIn(1, 10) ?: 6)
        // Host "hotp" without a counter parameter still makes an HOTP config starting at 0.
        val counter = if (host == "hotp" || p["counter"] != null)
            (p["counter"]?.toLongOrNull() ?: 0L) else null
        return TotpConfig(
            secret = secretBytes,
            digits = digits,
            period = period,
            algorithm = algoFrom(p["algorithm"]),
            steam = steam,
            counter = counter,
        )
    }

    private fun parseKeyValue(s: String): TotpConfig? {
        val p = s.split("&").mapNotNull {
            val kv = it.split("=", limit = 2)
            if (kv.size == 2) kv[0].lowercase() to kv[1] else null
        }.toMap()
        val secret = p["secret"] ?: p["key"] ?: return null
        val secretBytes = base32Decode(secret) ?: return null
        val period = (p["period"] ?: p["step"])?.toIntOrNull()?.takeIf { it > 0 } ?: 30
        val steam = p["encoder"]?.lowercase() == "steam"
        val digits = if (steam) 5 else (p["digits"] ?: p["size"])?.toIntOrNull()?.coerceIn(1, 10) ?: 6
        return TotpConfig(
            secret = secretBytes,
            digits = digits,
            period = period,
            algorithm = algoFrom(p["algorithm"]),
            steam = steam,
            counter = p["counter"]?.let { it.toLongOrNull() ?: 0L },
        )
    }

    /**
     * Unknown or missing algorithm names fall back to SHA-1.
     */
    private fun algoFrom(raw: String?): String = when (raw?.uppercase()) {
        "SHA256" -> "HmacSHA256"
        "SHA512" -> "HmacSHA512"
        else -> "HmacSHA1"
    }

    private fun base32Decode(s: String): ByteArray? {
        val alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"
        val cleaned = s.uppercase().filter { it != ' ' && it != '=' && it != '-' }
        var bits = 0
        var value = 0
        val out = ArrayList<Byte>()
        for (ch in cleaned) {
            val idx = alphabet.indexOf(ch)
            if (idx < 0) return null
            value = (value shl 5) or idx
            bits += 5
            // Leftover bits under 8 at the end are dropped; input yielding no whole byte returns
            // null.
            if (bits >= 8) { out.add(((value shr (bits - 8)) and 0xff).toByte()); bits -= 8 }
        }
        return if (out.isEmpty()) null else out.toByteArray()
    }
}
