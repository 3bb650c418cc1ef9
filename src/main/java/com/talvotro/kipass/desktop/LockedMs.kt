/*
 * Asks PinStore how long this file is locked, keyed by its absolute path.
 */
package com.talvotro.kipass.desktop

import java.io.File

internal suspend fun lockedMs(f: File): Long = PinStore.lockedForMillis(f.absolutePath)
