package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeSummary
import com.talvotro.kipass.kdbx.merge

/** Fusionne [other], déjà ouverte, dans la base courante. Même forme que [importResult] : écriture
 *  uniquement après le merge réussi ; un échec devient `Result.failure`. */
internal suspend fun mergeCompared(v: Vault, other: KdbxDatabase): Result<MergeSummary> = runCatching {
    val s = merge(v.db, other)
    // This runs only after merge returns, so a merge that throws leaves the file unwritten.
    writeBytesAtomically(v.file, v.db.serialize())
    s
}
