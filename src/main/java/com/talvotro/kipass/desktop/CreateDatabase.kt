package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

import kotlinx.coroutines.CoroutineScope

/** Crea il DB vuoto e, se c'è un import in attesa, lo importa nella root. */
suspend fun CoroutineScope.createDatabase(name: String, creds: KdbxCredentials, pendingImport: MutableState<Triple<ByteArray, String, String>?>): KdbxDatabase {
    // A blank name falls back to the translated default title.
    val db = KdbxDatabase.create(
        name.ifBlank { tr("new_base_title") },
        creds,
    )
    // The import runs into the new root before the database is returned, so the caller never sees
    // it half-filled without the import.
    pendingImport.value?.let { (bytes, fmtId, pwd) ->
        runImporter(fmtId, bytes, pwd, db.rootGroup, true)
    }
    return db
}
