/*
 * Renders one entry of a lazy browse list. It casts the item at the given index to KdbxEntry and
 * marks it checked when its uuid is in selectedIds. It then hands the entry, the checked flag and
 * the shared selection and drag state to EntryListRow.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry

// Entry rows with a context menu, each followed by a divider.
internal class BrowseEntryItem(
    private val items: List<Any>,
    private val selectedIds: SnapshotStateList<String>,
    private val readOnly: Boolean,
    private val db: KdbxDatabase,
    private val onDetailChange: () -> Unit,
    private val selectionMode: MutableState<Boolean>,
    private val selected: KdbxEntry?,
    private val entryDragState: EntryDragState,
    private val openEntry: (KdbxEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val e = items[index] as KdbxEntry
        // Reading the SnapshotStateList here recomposes this row whenever selectedIds changes.
        val isSel = e.uuid in selectedIds
        // selectionMode is not a remember key, but it is passed as the MutableState itself, so the
        // menu reads its current value.
        ContextMenuArea(
            items = remember(readOnly, db, e, onDetailChange) {
                { entryMenuItems(readOnly, selectionMode, db, e, onDetailChange) }
            },
        ) {
            EntryListRow(e, selected, readOnly, entryDragState, isSel, openEntry, selectionMode, selectedIds)
        }
        // The divider uses 40% opacity of outlineVariant.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f),
        )
    }
}
