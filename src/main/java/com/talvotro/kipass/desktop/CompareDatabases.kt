package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeDiff
import com.talvotro.kipass.kdbx.diff

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Carica il db sorgente E calcola il diff rispetto al correnta (LETTURA pura, nessuna scrittura su current). */
suspend fun CoroutineScope.compareDatabases(src: File, pwd: String, vault: Vault): Result<Pair<MergeDiff, KdbxDatabase>> = runCatching {
    val bs = src.readBytes()
    // An empty password becomes null, so the credentials carry no password rather than an empty
    // one.
    val pwd = if (pwd.isEmpty()) null else pwd.toCharArray()
    // Load failures, like a wrong password or corrupt file, end up in the failed Result, not
    // thrown.
    val other = KdbxDatabase.load(bs, KdbxCredentials(pwd))
    diff(vault.db, other) to other
}
