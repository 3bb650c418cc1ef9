package com.talvotro.kipass.kdbx

import java.util.Base64

/**
 * Generates a KeePass **XML** key file (format version 1.00) holding 32 key bytes.
 *
 * The key is stored as self-contained base64 data, and the whole file is UTF-8 text.
 *
 * [Generated.data] is the file content to write to disk; [Generated.keyBytes] is the raw key.
 */
object KeyFileGenerator {

    /**
     * Hex is uppercase with no separators, two digits per byte, so 32 key bytes give 64
     * characters.
     */
    class Generated(val data: ByteArray, val keyBytes: ByteArray) {
        /** Hex of the key bytes — the one-line, manual-transfer form. */
        val hex: String
            get() = keyBytes.joinToString("") { "%02X".format(it) }
    }

    /** New random 32-byte XML key file. */
    fun generate(): Generated = build(Crypto.randomBytes(32))

    /**
     * Key file from a user-typed hex string (typo-tolerant: whitespace ignored). Null if the
     * input isn't exactly 32 bytes (64 hex chars) or isn't valid hex.
     */
    fun fromHex(hex: String): Generated? {
        // All whitespace is dropped before the length check, so "AB CD" and "ABCD" count the same.
        val clean = hex.filterNot { it.isWhitespace() }
        if (clean.length != 64) return null
        // The `return null` inside this initializer leaves fromHex itself, so one bad pair rejects
        // the whole input.
        val key = ByteArray(32) { i ->
            clean.substring(i * 2, i * 2 + 2).toIntOrNull(16)?.toByte() ?: return null
        }
        return build(key)
    }

    private fun build(key: ByteArray): Generated {
        // 32 bytes always encode to 44 base64 characters, padding included.
        val b64 = Base64.getEncoder().encodeToString(key)
        val xml = buildString {
            append("""<?xml version="1.0" encoding="UTF-8"?>""").append('\n')
            append("<KeyFile>").append('\n')
            append("\t<Meta>").append('\n')
            append("\t\t<Version>1.00</Version>").append('\n')
            append("\t</Meta>").append('\n')
            append("\t<Key>").append('\n')
            append("\t\t<Data>").append(b64).append("</Data>").append('\n')
            append("\t</Key>").append('\n')
            append("</KeyFile>")
        }
        // The XML is always encoded as UTF-8 to match its own declaration.
        return Generated(xml.toByteArray(Charsets.UTF_8), key)
    }

    /** Suggested file name: "<db>.keyx" with path separators sanitised. */
    fun defaultFileName(baseName: String?): String {
        // A null or empty name falls back to "Kipass". '/', '\' and ':' become '-', so "a/b:c"
        // gives "a-b-c.keyx".
        val stem = (baseName?.takeIf { it.isNotEmpty() } ?: "Kipass").replace(Regex("[/\\\\:]"), "-")
        return "$stem.keyx"
    }
}
