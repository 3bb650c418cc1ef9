package com.talvotro.kipass.desktop

import java.io.File

// True when the secret matches the erase code registered for this file.
internal suspend fun isEraseMatch(secret: String, f: File): Boolean =
        secret.isNotEmpty() && DuressStore.hasErase(f.absolutePath) && DuressStore.matchesErase(f.absolutePath, secret)
