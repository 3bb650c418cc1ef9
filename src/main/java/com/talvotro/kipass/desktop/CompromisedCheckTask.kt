package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Collects entries whose password appears in HIBP breaches; each distinct password is looked up once, failures count as 0. */
internal suspend fun checkCompromised(
    allEntries: List<KdbxEntry>,
    compromised: MutableState<List<KdbxEntry>>,
    checking: MutableState<Boolean>,
) {
    val found = withContext(Dispatchers.IO) {
        // Holds the breach count per password, so a password shared by several entries is looked
        // up once.
        val cache = mutableMapOf<String, Int>()
        allEntries.filter { e ->
            e.password.isNotEmpty() && cache.getOrPut(e.password) {
                // A failed lookup yields 0, which leaves the entry out of the list.
                runCatching { HIBP.breachCount(e.password) }.getOrDefault(0)
            } > 0
        }
    }
    compromised.value = found
    checking.value = false
}
