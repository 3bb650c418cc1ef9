/*
 * Reads the whole file into memory; I/O errors reach the caller.
 */
package com.talvotro.kipass.desktop

import java.io.File

internal suspend fun readFileBytes(f: File): ByteArray = f.readBytes()
