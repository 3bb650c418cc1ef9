package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.allEntries

/**
 * Imports a foreign vault's bytes into the currently open [vault]'s
 * database, then writes the database atomically to [Vault.file].
 *
 * Returns the number of entries added on success, or the thrown
 * exception otherwise.
 */
suspend fun runForeignIntoOpenResult(
    vault: Vault,
    format: String,
    bytes: ByteArray,
    pwd: String,
): Result<Int> =
    runCatching {
        // Counting before and after gives the number added, e.g. 10 entries before and 13 after
        // returns 3.
        val beforeCount = allEntries(vault.db).size
        // Import straight into the open vault's root group.
        runImporter(format, bytes, pwd, vault.db.rootGroup)
        val total = allEntries(vault.db).size
        // Runs only after the import succeeds; any exception thrown earlier skips the write and
        // becomes the failure result.
        writeBytesAtomically(vault.file, vault.db.serialize())
        AuditLog.record(AuditLog.IMPORTED, vault.auditName, detail = format)
        total - beforeCount
    }
