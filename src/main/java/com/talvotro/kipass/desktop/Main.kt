package com.talvotro.kipass.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.lastTopVisibleEntry

/** Itens de menu de contexto de um grupo no Browse. */
private fun groupMenuItems(
    readOnly: Boolean,
    node: GroupNode,
    db: KdbxDatabase,
    selectedGroup: KdbxGroup?,
    onSelectGroup: (KdbxGroup?) -> Unit,
    onGroupSettingsChanged: () -> Unit,
    treeRev: MutableState<Int>,
) = {
    if (readOnly) emptyList<ContextMenuItem>() else listOf(
        ContextMenuItem(tr("delete")) {
            val g = node.group
            // Na Lixeira, excluir = permanente; senão, move pra Lixeira.
            if (db.isInRecycleBin(g)) db.permanentlyDelete(g) else db.moveToRecycleBin(g)
            // If the deleted group was the selected one, the selection is cleared so the view does
            // not point at a group that was removed or moved.
            if (selectedGroup?.uuid == g.uuid) onSelectGroup(null)
            // Bumping the revision forces the group tree to recompose after the structural change.
            treeRev.value++
            onGroupSettingsChanged()
        },
    )
}

@androidx.compose.runtime.Composable
private fun BrowseGroupRow(
    node: GroupNode,
    view: String,
    selectedGroup: KdbxGroup?,
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    cnt: Int,
    expanded: Boolean,
    onNavStateChanged: () -> Unit,
    readOnly: Boolean,
    smart: Boolean,
    entryDragState: EntryDragState,
    onView: (String) -> Unit,
    onSelectGroup: (KdbxGroup?) -> Unit,
    treeRev: androidx.compose.runtime.MutableState<Int>,
) = GroupRow(
    node.group.name.ifEmpty { tr("unnamed") }, node.depth + 1,
    selected = view == "vault" && selectedGroup?.uuid == node.group.uuid,
    icon, cnt, node.hasChildren, expanded,
    onToggle = { node.group.isExpanded = !expanded; treeRev.value++; onNavStateChanged() },
    dragState = if (readOnly || smart) null else entryDragState,
    groupUuid = node.group.uuid, onClick = { onView("vault"); onSelectGroup(node.group) },
)

/** Restaura o scroll até a entrada do topo salva neste grupo e depois
 *  persiste a entrada do topo visível sempre que a lista rola. */
private suspend fun revealLastTopEntry(
    selectedGroup: KdbxGroup?,
    shownState: State<List<KdbxEntry>>,
    listState: LazyListState,
    onNavStateChanged: () -> Unit,
) {
    // With no group selected there is nothing to restore or persist, and the flow is never
    // collected.
    val g = selectedGroup ?: return
    // The saved UUID may no longer be in the shown list after filtering or deletion; idx stays -1
    // then and the list keeps its position.
    g.lastTopVisibleEntry?.let { topUuid ->
        val idx = shownState.value.indexOfFirst { it.uuid == topUuid }
        // Restoring the scroll position is best-effort: a failure from scrollToItem is swallowed
        // so the collector below still starts.
        if (idx >= 0) runCatching { listState.scrollToItem(idx) }
    }
    // Observa o primeiro item visível e, se ele for uma entrada, persiste o topo.
    snapshotFlow { listState.firstVisibleItemIndex }.collect { idx ->
        shownState.value.getOrNull(idx)?.let { entry ->
            g.lastTopVisibleEntry = entry.uuid
            // Fires on every change of the first visible index, so navigation state is persisted
            // as the list scrolls, not only when leaving the group.
            onNavStateChanged()
        }
    }
}
