package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxGroup

// “Eliminar” (menú contextual) → papelera / borrado permanente si ya está ahí.
internal class DeleteGroupAction(
    private val node: GroupNode,
    private val db: KdbxDatabase,
    private val selectedGroup: KdbxGroup?,
    private val onSelectGroup: (KdbxGroup?) -> Unit,
    private val onGroupSettingsChanged: () -> Unit,
    private val treeRev: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        val g = node.group
        // A group already in the recycle bin is removed for good; anywhere else it is only moved
        // to the bin.
        if (db.isInRecycleBin(g)) db.permanentlyDelete(g) else db.moveToRecycleBin(g)
        AuditLog.record(AuditLog.DELETED, db.databaseName, g.name, itemUuid = g.uuid)
        // Clears the selection when the deleted group was selected, comparing by uuid, so the view
        // never stays filtered on a removed group.
        if (selectedGroup?.uuid == g.uuid) onSelectGroup(null)
        // Bumping the revision makes the tree rebuild after the change.
        treeRev.value++
        onGroupSettingsChanged()
    }
}
