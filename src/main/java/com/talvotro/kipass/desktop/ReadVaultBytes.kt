package com.talvotro.kipass.desktop

import kotlin.io.readBytes

/**
 * A missing or unreadable file gives null instead of throwing.
 */
private fun readVaultBytes(vault: Vault): ByteArray? = runCatching { vault.file.readBytes() }.getOrNull()
