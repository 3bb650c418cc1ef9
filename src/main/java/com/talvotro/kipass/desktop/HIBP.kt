package com.talvotro.kipass.desktop

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

/** Have I Been Pwned Pwned Passwords check via k-anonymity: only the first 5 hex chars of the
 *  password's SHA-1 are sent; the response (suffix→count list) is matched locally. Network. */
object HIBP {
    /** Times this password appears in known breaches; 0 if not found / empty. */
    fun breachCount(password: String): Int {
        // An empty password is never sent and counts as not breached.
        if (password.isEmpty()) return 0
        // Random 100–400 ms delay before each request.
        Thread.sleep((100L..400L).random())
        val sha1 =
            MessageDigest.getInstance("SHA-1").digest(password.toByteArray()).joinToString("") {
                "%02X".format(it)
            }
        val prefix = sha1.substring(0, 5)
        val suffix = sha1.substring(5)
        val conn =
            URI("https://api.pwnedpasswords.com/range/$prefix").toURL().openConnection() as HttpURLConnection
        conn.requestMethod = "GET"
        conn.setRequestProperty("Add-Padding", "true") // asks the API to pad the response
        conn.connectTimeout = 15000
        conn.readTimeout = 15000
        try {
            // Any status other than 200 is raised as IOException to the caller rather than
            // reported as 0.
            if (conn.responseCode != 200) throw java.io.IOException("HTTP ${conn.responseCode}")
            conn.inputStream.bufferedReader().use { r ->
                var line = r.readLine()
                while (line != null) {
                    val parts = line.split(":")
                    // Each line is "SUFFIX:COUNT"; padding lines carry a count of 0, so matching
                    // them changes nothing.
                    if (parts.size == 2 && parts[0].trim().equals(suffix, ignoreCase = true)) {
                        // An unparsable count is treated as 0.
                        return parts[1].trim().toIntOrNull() ?: 0
                    }
                    line = r.readLine()
                }
            }
        } finally { conn.disconnect() }
        return 0
    }
}
