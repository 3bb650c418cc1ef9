package com.talvotro.kipass.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup

// Fila “todas las entradas”: vuelve a la bóveda sin grupo seleccionado.
internal class AllEntriesItem(
    private val view: String,
    private val selectedGroup: KdbxGroup?,
    private val allEntries: List<KdbxEntry>,
    private val onView: (String) -> Unit,
    private val onSelectGroup: (KdbxGroup?) -> Unit,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        val label = tr("all_entries")
        // Highlighted only in the vault view with no group chosen, so it never shows as selected
        // next to a group row.
        val selected = view == "vault" && selectedGroup == null
        val inbox = Icons.Filled.Inbox
        val count = allEntries.size
        // Remembered on the two callbacks so the click lambda keeps its identity across
        // recompositions and only changes when a callback does.
        val onClick: () -> Unit = remember(onView, onSelectGroup) {
            {
                onView("vault")
                onSelectGroup(null)
            }
        }
        // Depth 0 keeps this row flush left; group rows are drawn at depth + 1.
        GroupRow(
            label,
            0,
            selected,
            inbox,
            count,
            onClick = onClick
        )
    }
}
