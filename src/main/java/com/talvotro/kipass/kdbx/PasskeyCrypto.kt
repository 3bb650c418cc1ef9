package com.talvotro.kipass.kdbx

import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64

/**
 * PEM helpers for passkey private keys, which importers store as unencrypted PKCS#8
 * (`-----BEGIN PRIVATE KEY-----`) in the entry's passkey fields.
 */
object PasskeyCrypto {

    private const val BEGIN = "-----BEGIN PRIVATE KEY-----"
    private const val END = "-----END PRIVATE KEY-----"

    /** True when [pem] is a PKCS#8 PEM whose key one of the WebAuthn key types (EC, Ed25519, RSA) can parse. */
    fun isValidPrivateKeyPem(pem: String): Boolean {
        val start = pem.indexOf(BEGIN)
        val end = pem.indexOf(END)
        if (start < 0 || end < start) return false
        // MIME decoding skips the line breaks inside the body.
        val der = runCatching { Base64.getMimeDecoder().decode(pem.substring(start + BEGIN.length, end).trim()) }
            .getOrNull()?.takeIf { it.isNotEmpty() } ?: return false
        val spec = PKCS8EncodedKeySpec(der)
        return listOf("EC", "Ed25519", "RSA").any { alg ->
            runCatching { KeyFactory.getInstance(alg).generatePrivate(spec) }.isSuccess
        }
    }

    /** Wrap PKCS#8 DER bytes as a PEM with 64-column lines. */
    fun pkcs8ToPem(der: ByteArray): String {
        val body = Base64.getEncoder().encodeToString(der).chunked(64).joinToString("\n")
        return "$BEGIN\n$body\n$END\n"
    }
}
