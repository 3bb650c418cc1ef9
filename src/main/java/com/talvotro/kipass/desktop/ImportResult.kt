package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeSummary
import com.talvotro.kipass.kdbx.merge
import java.io.File

/** Import/fusion : lit [src] (mot de passe vide ⇒ aucun mot de passe), fusionne dans la base ouverte puis
 *  réécrit le fichier ; un échec devient un `Result.failure`. */
internal suspend fun importResult(src: File, pwd: String, v: Vault): Result<MergeSummary> = runCatching {
    // An empty password becomes null, which means no password at all rather than an empty one.
    val other = KdbxDatabase.load(src.readBytes(), KdbxCredentials(pwd.takeIf { it.isNotEmpty() }?.toCharArray()))
    val summary = merge(v.db, other)
    // This runs only after merge returns, so a merge that throws never rewrites the file.
    writeBytesAtomically(v.file, v.db.serialize())
    summary
}
