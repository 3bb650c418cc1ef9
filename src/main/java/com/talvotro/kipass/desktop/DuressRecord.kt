package com.talvotro.kipass.desktop

import java.util.Base64

/** Decoy database path and credentials, stored as Base64 fields joined by '|'. */
data class DuressRecord(
    val decoyPath: String,
    val decoyPassword: String,
    val decoyKeyFile: ByteArray?,
) {
    fun encode(): ByteArray {
        val e = Base64.getEncoder()
        // A null key file encodes as an empty third field; '|' never occurs in Base64, so
        // splitting stays unambiguous.
        val kf = decoyKeyFile?.let { e.encodeToString(it) }.orEmpty()
        return listOf(
            e.encodeToString(decoyPath.toByteArray(Charsets.UTF_8)),
            e.encodeToString(decoyPassword.toByteArray(Charsets.UTF_8)),
            kf,
        ).joinToString("|").toByteArray(Charsets.UTF_8)
    }

    companion object {
        /**
         * Any malformed input yields null instead of throwing: fewer than two fields, invalid
         * Base64 or an empty input. A missing or empty third field means no key file.
         */
        fun decode(bytes: ByteArray): DuressRecord? = runCatching {
            val parts = String(bytes, Charsets.UTF_8).split("|")
            val d = Base64.getDecoder()
            DuressRecord(
                String(d.decode(parts[0]), Charsets.UTF_8),
                String(d.decode(parts[1]), Charsets.UTF_8),
                parts.getOrNull(2)?.takeIf { it.isNotEmpty() }?.let { d.decode(it) },
            )
        }.getOrNull()
    }
}
