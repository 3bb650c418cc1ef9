package com.talvotro.kipass.desktop

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlin.text.Charsets

class PKCE {
    val verifier: String
    val challenge: String
    init {
        // 32 random bytes encode to a 43-character verifier with no padding.
        val b = ByteArray(32); SecureRandom().nextBytes(b)
        verifier = b64url(b)
        // The challenge is the SHA-256 of the verifier's ASCII text, not of the raw bytes, encoded
        // the same way.
        val digest = MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray(Charsets.US_ASCII))
        challenge = b64url(digest)
    }

    companion object {
        fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    }
}
