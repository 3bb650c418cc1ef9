package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Carica un database SORGENTE da unire (file .kdbx con sua password). */
suspend fun CoroutineScope.loadImportSource(src: File, pwd: String): KdbxDatabase {
    val bs = src.readBytes()
    // An empty password maps to null, matching compareDatabases, so key-file-only sources open the
    // same way.
    val pwd = if (pwd.isEmpty()) null else pwd.toCharArray()
    return KdbxDatabase.load(bs, KdbxCredentials(pwd))
}
