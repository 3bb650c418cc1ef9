package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase

import java.io.File

import kotlinx.coroutines.CoroutineScope

/** Scrive il database serializzato sul file su disco. Fuori dalla composizione. */
suspend fun CoroutineScope.writeNewDatabase(target: File, db: KdbxDatabase) {
    // The whole database is serialized in memory before the atomic write, so a serialization
    // failure leaves the target untouched.
    writeBytesAtomically(target, db.serialize())
}
