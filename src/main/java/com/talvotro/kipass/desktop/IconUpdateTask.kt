/*
 * Refreshes every favicon in the database, mirroring batch progress into Compose state and
 * exposing the updated count afterwards.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase

private suspend fun refreshAllIcons(
    db: KdbxDatabase,
    onMediaChange: () -> Unit,
    iconResult: MutableState<Int?>,
    iconUpdating: MutableState<Boolean>,
    iconDone: MutableState<Int>,
    iconTotal: MutableState<Int>,
) {
    // Cleared before starting so no stale count shows mid-run.
    iconResult.value = null
    iconUpdating.value = true
    val updated = FaviconBatch.updateAllIcons(db) { done, total -> iconDone.value = done; iconTotal.value = total }
    iconUpdating.value = false
    if (updated > 0) onMediaChange()
    iconResult.value = updated
}
