package com.talvotro.kipass.desktop

/** Reads the currently open vault file's raw bytes, or null if it can't be read. */
internal fun readRealBytes(vault: Vault): ByteArray? =
    runCatching { vault.file.readBytes() }.getOrNull()
