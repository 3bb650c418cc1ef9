package com.talvotro.kipass.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.vector.ImageVector
import com.talvotro.kipass.kdbx.KdbxGroup

internal class GroupTreeRow(
    private val node: GroupNode,
    private val view: String,
    private val selectedGroup: KdbxGroup?,
    private val icon: ImageVector,
    private val cnt: Int,
    private val expanded: Boolean,
    private val onNavStateChanged: () -> Unit,
    private val readOnly: Boolean,
    private val smart: Boolean,
    private val entryDragState: EntryDragState,
    private val onView: (String) -> Unit,
    private val onSelectGroup: (KdbxGroup) -> Unit,
    private val treeRev: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        val name = node.group.name
        // A group with an empty name shows the translated placeholder instead of a blank row.
        val label = if (name.isEmpty()) com.talvotro.kipass.desktop.tr("unnamed") else name
        val depth = node.depth
        // Matched by uuid, so a different instance of the same group still shows as selected, but
        // only in the vault view.
        val selected = view == "vault" && selectedGroup?.uuid == node.group.uuid
        val hasChildren = node.hasChildren
        // Keyed on expanded so the toggle never flips from an outdated value.
        val toggle = remember(node, expanded, onNavStateChanged) {
            ToggleExpandAction(node, expanded, onNavStateChanged, treeRev)
        }
        // Solo se puede soltar entradas en grupos editables y no inteligentes.
        val dragState = if (!readOnly && !smart) entryDragState else null
        val uuid = node.group.uuid
        val select = remember(onView, onSelectGroup, node) {
            SelectGroupAction(onView, onSelectGroup, node)
        }
        // Passes depth + 1 to leave depth 0 for the all-entries row above the tree.
        GroupRow(
            label, depth + 1, selected, icon, cnt, hasChildren, expanded, toggle, dragState, uuid, select
        )
    }
}
