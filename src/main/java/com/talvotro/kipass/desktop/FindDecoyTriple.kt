package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File

// Opens the decoy database stored for this file and secret; null if none exists or it fails to load.
internal suspend fun findDecoyTriple(secret: String, f: File): Triple<File, KdbxDatabase, KdbxCredentials>? {
    // An empty secret never looks up a decoy.
    if (secret.isEmpty()) return null
    val bs = DuressStore.load(f.absolutePath, secret) ?: return null
    val rec = DuressRecord.decode(bs) ?: return null
    // Any read or load failure gives null, same as having no decoy.
    return runCatching {
        val decoyFile = File(rec.decoyPath)
        // An empty stored password becomes null, not an empty char array.
        val decoyCreds = KdbxCredentials(rec.decoyPassword.takeIf { it.isNotEmpty() }?.toCharArray(), rec.decoyKeyFile)
        Triple(decoyFile, KdbxDatabase.load(decoyFile.readBytes(), decoyCreds), decoyCreds)
    }.getOrNull()
}
