/*
 * Saves the erase code off the main thread, and clears the entry field only when saving succeeds.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun saveDuressCode(vaultPath: String, code: String, eraseCode: MutableState<String>, eraseRev: MutableState<Int>) {
    val saved = withContext(Dispatchers.IO) { duressSetErase(vaultPath, code) }
    if (saved) {
        eraseCode.value = ""
        // Incrementing the counter lets observers know that the saved code changed.
        eraseRev.value = eraseRev.value + 1
    }
}
