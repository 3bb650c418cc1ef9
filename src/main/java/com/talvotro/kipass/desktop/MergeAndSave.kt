package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeSummary
import com.talvotro.kipass.kdbx.merge

import kotlinx.coroutines.CoroutineScope

/** Unisce `other` nel correnta in MEMORIA e riscrive il FILE del correnta (atomica).
 *  NON tocca mai il file sorgente. */
suspend fun CoroutineScope.mergeAndSave(v: Vault, other: KdbxDatabase, applyPasskeys: Boolean): MergeSummary {
    // Merge mutates v.db first; if the write then fails, memory and file differ.
    val summary = merge(v.db, other, applyPasskeys)
    writeBytesAtomically(v.file, v.db.serialize())
    AuditLog.record(AuditLog.MERGED, v.auditName, detail = other.databaseName)
    return summary
}
