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
        DuressRecord(existingFile.absolutePath, password = existingPwd, keyFilePath = null)
    } else {
        // A random UUID name keeps decoys from overwriting each other.
        val decoy = File(decoyStoreDir(), "${UUID.randomUUID()}.kdbx")
        decoy.writeBytes(vault.db.anonymizedCopyData(duressPassword))
        restrictToOwner(decoy)
        DuressRecord(decoy.absolutePath, password = duressPassword, keyFilePath = null)
    }
}.getOrNull()
