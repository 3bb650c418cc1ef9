package com.talvotro.kipass.desktop

import androidx.compose.foundation.ContextMenuItem
import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxGroup

// Menú contextual de la fila de grupo.
internal class GroupContextMenu(
    private val readOnly: Boolean,
    private val node: GroupNode,
    private val db: KdbxDatabase,
    private val selectedGroup: KdbxGroup?,
    private val onSelectGroup: (KdbxGroup?) -> Unit,
    private val onGroupSettingsChanged: () -> Unit,
    private val treeRev: MutableState<Int>,
) : () -> List<ContextMenuItem> {
    /**
     * A new DeleteGroupAction is built on each call, so it always uses the selection and node
     * current at the time the menu opens.
     */
    override fun invoke(): List<ContextMenuItem> {
        // In read-only mode the menu is empty, so no delete can be triggered.
        return if (readOnly) emptyList() else listOfNotNull(
            // A group in the recycle bin (not the bin itself) is restored as an entry there is.
            if (db.isInRecycleBin(node.group) && node.group.uuid != db.getRecycleBin()?.uuid) {
                ContextMenuItem(com.talvotro.kipass.desktop.tr("restore")) {
                    db.restoreFromRecycleBin(node.group)
                    onGroupSettingsChanged()
                }
            } else null,
            ContextMenuItem(
                com.talvotro.kipass.desktop.tr("delete"),
                DeleteGroupAction(
                    node,
                    db,
                    selectedGroup,
                    onSelectGroup,
                    onGroupSettingsChanged,
                    treeRev
                )
            )
        )
    }
}
