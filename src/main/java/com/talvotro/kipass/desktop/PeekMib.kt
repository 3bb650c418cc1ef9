/*
 * Returns the KDF memory figure KdbxDatabase reads from these bytes, or null.
 */
package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase

internal suspend fun peekMib(fileBytes: ByteArray): Int? = KdbxDatabase.peekKdfMemoryMiB(fileBytes)
