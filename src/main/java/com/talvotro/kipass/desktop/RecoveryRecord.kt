package com.talvotro.kipass.desktop

import java.util.Base64

/** Blob del recovery-key (password e key file), custodito nella [RecoveryAnchor]. */
internal data class RecoveryRecord(
    val password: String,
    val keyFile: ByteArray?,
) {
    /**
     * Each field is base64-encoded and the two are joined with "|". Base64 never produces "|", so
     * the separator is unambiguous. A null key file becomes an empty second field.
     */
    fun encode(): ByteArray {
        val e = Base64.getEncoder()
        val kf = keyFile?.let { e.encodeToString(it) } ?: ""
        return listOf(e.encodeToString(password.toByteArray(Charsets.UTF_8)), kf)
            .joinToString("|").toByteArray(Charsets.UTF_8)
    }

    companion object {
        fun decode(bytes: ByteArray): RecoveryRecord? = runCatching {
            // An empty or missing second field decodes to a null keyFile. Malformed base64 makes
            // the whole record null.
            val parts = String(bytes, Charsets.UTF_8).split("|")
            val d = Base64.getDecoder()
            RecoveryRecord(
                password = String(d.decode(parts[0]), Charsets.UTF_8),
                keyFile = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }?.let { d.decode(it) },
            )
        }.getOrNull()
    }
}
