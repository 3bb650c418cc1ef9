package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.talvotro.kipass.kdbx.KdbxEntry

internal class EntryClickAction(
    private val isSel: Boolean,
    private val selectedIds: SnapshotStateList<String>,
    private val e: KdbxEntry,
    private val openEntry: (KdbxEntry) -> Unit,
    private val selectionMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // In selection mode a click toggles membership using isSel, which was captured when this
        // action was built.
        if (selectionMode.value) {
            if (isSel) selectedIds.remove(e.uuid) else selectedIds.add(e.uuid)
        } else {
            openEntry(e)
        }
    }
}
