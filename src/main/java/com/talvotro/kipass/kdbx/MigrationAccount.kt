package com.talvotro.kipass.kdbx

import java.net.URLEncoder

/**
 * One OTP account read from a migration export, with its secret held as a Base32 string.
 */
data class MigrationAccount(
    val name: String,
    val issuer: String,
    val secretBase32: String,
    val digits: Int,
    val period: Int,
    val algorithm: String,
    val isTotp: Boolean,
) {
    /** Display title: `Issuer (name)`, or whichever is present. */
    val label: String
        get() = when {
            // Identical issuer and name collapse to one, so "Acme"/"Acme" gives "Acme", not "Acme
            // (Acme)".
            issuer.isNotEmpty() && name.isNotEmpty() -> if (issuer == name) issuer else "$issuer ($name)"
            issuer.isNotEmpty() -> issuer
            name.isNotEmpty() -> name
            else -> ""
        }

    /** The account as an `otpauth://` URI. */
    val otpauthUri: String
        get() {
            val kind = if (isTotp) "totp" else "hotp"
            val labelPart = listOf(issuer, name).filter { it.isNotEmpty() }.joinToString(":")
            // An empty label falls back to "Kipass" so the URI path is never blank.
            val path = enc(labelPart.ifEmpty { "Kipass" })
            // The secret and algorithm go in unencoded, so they must already be URI-safe.
            val sb = StringBuilder("otpauth://$kind/$path?secret=$secretBase32&digits=$digits&period=$period&algorithm=$algorithm")
            if (issuer.isNotEmpty()) sb.append("&issuer=").append(enc(issuer))
            return sb.toString()
        }

    /**
     * URLEncoder does form encoding, turning spaces into "+"; the replace yields "%20" as URI
     * paths expect.
     */
    private fun enc(s: String): String =
        URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
