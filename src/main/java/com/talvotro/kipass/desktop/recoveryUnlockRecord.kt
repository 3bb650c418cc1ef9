package com.talvotro.kipass.desktop

import java.io.File

/**
 * Loads the recovery data stored for [file] with [recoveryKeyHex] and decodes
 * it into a record. Returns null when nothing is stored.
 */
internal suspend fun recoveryUnlockRecord(file: File, recoveryKeyHex: String): RecoveryRecord? {
    // A null from the store means nothing is stored for this path, so decoding is skipped and null
    // is returned.
    val blob = RecoveryStore.load(file.absolutePath, recoveryKeyHex) ?: return null
    return RecoveryRecord.decode(blob)
}
