package com.talvotro.kipass.desktop

/**
 * The secret is a ByteArray, so generated equals and hashCode compare it by reference, not
 * content.
 */
data class TotpConfig(
    val secret: ByteArray,
    val digits: Int = 6,
    val period: Int = 30,
    val algorithm: String = "HmacSHA1",
    val steam: Boolean = false,
    /** Non-null → HOTP (counter-based) instead of time-based TOTP. */
    val counter: Long? = null,
)
