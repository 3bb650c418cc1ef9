/*
 * Decodes the bytes with these credentials and returns any error from loading as a failed Result.
 */
package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

internal suspend fun loadAutoOpenChild(bytes: ByteArray, creds: KdbxCredentials): Result<KdbxDatabase> = runCatching { KdbxDatabase.load(bytes, creds) }
