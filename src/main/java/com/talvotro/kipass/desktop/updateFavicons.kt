/*
 * Runs FaviconBatch over the database while updating the running flag and the done and total
 * progress states, and calls onFaviconUpdated only when at least one icon was updated.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase

internal suspend fun updateFavicons(
    faviconDb: KdbxDatabase,
    onFaviconUpdated: () -> Unit,
    faviconRunning: MutableState<Boolean>,
    faviconDone: MutableState<Int>,
    faviconTotal: MutableState<Int>,
) {
    faviconRunning.value = true
    val updated = FaviconBatch.updateAllIcons(faviconDb) { d, t ->
        faviconDone.value = d; faviconTotal.value = t
    }
    faviconRunning.value = false
    if (updated > 0) onFaviconUpdated()
}
