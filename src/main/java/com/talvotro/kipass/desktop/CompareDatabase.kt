package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeDiff
import com.talvotro.kipass.kdbx.diff

// Abre outra base com a senha dada (vazia = sem senha) e calcula a diff contra a base do cofre;
// falhas voltam como Result.
internal suspend fun compareDatabase(file: java.io.File, password: String, vault: Vault): Result<Pair<MergeDiff, KdbxDatabase>> = runCatching {
    val bytes = file.readBytes()
    // An empty password becomes null credentials, so the file opens as passwordless.
    val other = KdbxDatabase.load(bytes, KdbxCredentials(password.toCharArray().takeIf { it.isNotEmpty() }))
    // The loaded database is returned with the diff for later use.
    diff(vault.db, other) to other
}
