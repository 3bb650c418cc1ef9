package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// Counts down 3..1 seconds before typing the entry, then records the auto-type in the audit log.
internal suspend fun autoTypeCountdown(
    db: KdbxDatabase,
    entry: KdbxEntry,
    atCountdown: MutableState<Int>,
) {
    // Shows 3, 2, 1, one second each, giving the user time to focus the target window.
    for (n in 3 downTo 1) { atCountdown.value = n; delay(1_000) }
    atCountdown.value = 0
    // The audit record follows even when typing fails, since the Result is discarded.
    withContext(Dispatchers.IO) { performAutoType(entry) }
    AuditLog.record("autoTyped", db.databaseName, entry.title, itemUuid = entry.uuid)
}
