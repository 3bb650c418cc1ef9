package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

// Cria base nova: KdbxDatabase.create (nome em branco usa o título padrão), popula do import pendente
// (se houver), serializa e grava. Falhas voltam como Result.
internal suspend fun createNewDatabase(
    name: String,
    credentials: KdbxCredentials,
    target: java.io.File?,
    pendingImport: androidx.compose.runtime.MutableState<Triple<ByteArray, String, String?>?>,
    setup: (KdbxDatabase) -> Unit = {},
): Result<KdbxDatabase> =
    runCatching {
        // A blank name, including whitespace only, falls back to the translated default title.
        val db = KdbxDatabase.create(name.ifBlank { tr("new_base_title") }, credentials)
        // The import fills the root group before serialization, so imported entries are written in
        // the first save.
        pendingImportValue(pendingImport)?.let { (bytes, format, pw) -> runImporter(format, bytes, pw, db.rootGroup) }
        setup(db)
        // A null target throws inside runCatching and becomes a failed Result.
        writeBytesAtomically(target!!, db.serialize())
        db
    }
