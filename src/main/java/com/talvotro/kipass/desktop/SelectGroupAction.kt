package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxGroup

// Click = seleccionar/filtrar.
internal class SelectGroupAction(
    private val onView: (String) -> Unit,
    private val onSelectGroup: (KdbxGroup) -> Unit,
    private val node: GroupNode,
) : () -> Unit {
    override fun invoke() {
        // Switches to the vault view before selecting, so the row also counts as selected.
        onView("vault")
        onSelectGroup(node.group)
    }
}
