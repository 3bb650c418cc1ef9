package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.VaultImport

/** The import file needs its password, which wasn't given yet; the screen asks and retries. */
class ImportPasswordNeeded : Exception(tr("import_needs_password"))

/**
 * Imports [bytes] from the import menu's [format] into [group] through [VaultImport], which
 * sniffs the bytes itself. A file that needs a password, or whose integrity check fails, throws.
 * Returns the number of entries imported.
 */
internal fun runImporter(
    format: String,
    bytes: ByteArray,
    pwd: String?,
    group: KdbxGroup,
    includePasskeys: Boolean = false,
): Int {
    /**
     * TOTP text takes its own path: it is read as UTF-8, and neither the password nor the
     * integrity check applies to it.
     */
    if (format == "totp") {
        return com.talvotro.kipass.kdbx.TotpImport.importText(bytes.toString(Charsets.UTF_8), group).imported
    }
    /**
     * The format is not passed on; [VaultImport] finds the format from the bytes.
     */
    val r = VaultImport.detectAndImport(bytes, group, pwd, includePasskeys)
    /**
     * This is thrown before the integrity check, so a file that has no password yet is asked for
     * one rather than reported as damaged.
     */
    if (r.needsPassword) throw ImportPasswordNeeded()
    if (r.integrityCheckFailed) throw IllegalArgumentException(tr("import_integrity_failed"))
    return r.imported
}

/** The pending import of [state], taken once: the state is cleared. */
internal fun pendingImportValue(
    state: MutableState<Triple<ByteArray, String, String?>?>,
): Triple<ByteArray, String, String?>? =
    state.value.also { state.value = null }
