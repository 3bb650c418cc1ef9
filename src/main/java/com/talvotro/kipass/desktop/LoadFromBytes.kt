/*
 * Parses the file bytes into a database and wraps any load exception in Result instead of
 * throwing.
 */
package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

internal suspend fun loadFromBytes(fileBytes: ByteArray, creds: KdbxCredentials): Result<KdbxDatabase> =
        runCatching { KdbxDatabase.load(fileBytes, creds) }
