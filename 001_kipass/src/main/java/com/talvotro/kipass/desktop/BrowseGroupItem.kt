/*
 * Renders one group row of a lazy browse list. It casts the item at the given index to a GroupNode
 * and picks the icon, tint and trailing count by whether the group is smart. It then wraps a
 * TreeRow in a context menu. Clicking the row passes the group to onSelectGroup. Toggling flips
 * the group's expansion flag and increments the shared treeRev state, so composables that read
 * treeRev are recomposed.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterAlt
import androidx.compose.material.icons.filled.Folder
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup

internal class BrowseGroupItem(
    private val items: List<Any>,
    private val allEntries: List<KdbxEntry>,
    private val db: KdbxDatabase,
    private val readOnly: Boolean,
    private val selectedGroup: KdbxGroup,
    private val onSelectGroup: (KdbxGroup) -> Unit,
    private val onGroupSettingsChanged: () -> Unit,
    private val treeRev: MutableState<Int>,
    private val view: String,
    private val onNavStateChanged: () -> Unit,
    private val entryDragState: EntryDragState,
    private val onView: (KdbxEntry) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at index must be a GroupNode, or the cast throws ClassCastException.
        val node = items[index] as GroupNode
        val isSmart = SmartGroup.isSmart(node.group)
        val icon = if (isSmart) Icons.Filled.FilterAlt else Icons.Filled.Folder
        // Smart groups count the entries matching their query rather than their own entries.
        val cnt = if (isSmart) SmartGroup.matches(node.group, allEntries, db).size else node.group.entries.size
        // A null flag counts as expanded, so only an explicit false collapses the group.
        val expanded = node.group.isExpanded != false
        // The menu lambda is remembered under these keys and builds its items only when the menu
        // is opened.
        ContextMenuArea(
            items = remember(readOnly, node, db, selectedGroup, onSelectGroup, onGroupSettingsChanged) {
                { groupMenuItems(readOnly, node, db, selectedGroup, onSelectGroup, onGroupSettingsChanged, treeRev) }
            },
        ) {
            // The toggle sets the flag to true only when it was false, so from null or true it
            // becomes false.
            TreeRow(
                modifier = Modifier,
                selected = node.group === selectedGroup,
                depth = node.depth,
                expandable = node.hasKids,
                expanded = expanded,
                onToggle = {
                    node.group.isExpanded = (node.group.isExpanded == false)
                    treeRev.value++
                },
                onClick = { onSelectGroup(node.group) },
                icon = icon,
                tint = if (isSmart) AppIcons.Violet else AppIcons.Yellow,
                label = node.group.name,
                trailingCount = cnt,
            )
        }
    }
}
