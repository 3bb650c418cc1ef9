package com.talvotro.kipass.desktop

import java.io.File

/**
 * Loads the secret stored for [file] under the given [pin]; null for a wrong PIN, a locked-out
 * PIN or none stored.
 */
suspend fun pinUnlockSecret(file: File, pin: String): String? =
    PinStore.load(file.absolutePath, pin)
