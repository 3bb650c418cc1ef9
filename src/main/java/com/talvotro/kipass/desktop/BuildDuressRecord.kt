package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import java.util.UUID

// Construit l'enregistrement leurre : une base SEPAREE (une copie anonymisee ou une autre base existante, dont
// l'ouverture est verifiee avec son mot de passe). Renvoie null si on ne peut pas y acceder.
internal fun buildDuressRecord(
    useExisting: Boolean,
    existingFile: File?,
    existingPwd: String,
    vault: Vault,
    duressPassword: String,
): DuressRecord? = runCatching {
    if (useExisting && existingFile != null) {
        // Loaded only to prove the password opens it; any failure returns null. An empty password
        // becomes no password.
        KdbxDatabase.load(existingFile.readBytes(), KdbxCredentials(existingPwd.ifEmpty { null }?.toCharArray()))
        DuressRecord(existingFile.absolutePath, decoyPassword = existingPwd, decoyKeyFile = null)
    } else {
        // A random UUID name keeps decoys from overwriting each other.
        val decoy = File(decoyStoreDir(), "${UUID.randomUUID()}.kdbx")
        decoy.writeBytes(vault.db.anonymizedCopyData(duressPassword))
        restrictToOwner(decoy)
        DuressRecord(decoy.absolutePath, decoyPassword = duressPassword, decoyKeyFile = null)
    }
}.getOrNull()

/**
 * Where anonymized decoy copies are kept: `%LOCALAPPDATA%\Kipass\decoys` on Windows, else
 * `~/.kipass/decoys`, beside DuressStore's `duress` folder and owner-only like it.
 */
internal fun decoyStoreDir(): File {
    val os = System.getProperty("os.name")?.lowercase() ?: ""
    val base = if (os.contains("win")) {
        File(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"), "Kipass")
    } else {
        File(System.getProperty("user.home"), ".kipass")
    }
    return File(base, "decoys").apply { mkdirs(); restrictDirToOwner(base); restrictDirToOwner(this) }
}
