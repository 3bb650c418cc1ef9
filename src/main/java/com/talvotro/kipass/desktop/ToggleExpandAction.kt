package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

// Plegar/desplegar el grupo en el árbol.
internal class ToggleExpandAction(
    private val node: GroupNode,
    private val expanded: Boolean,
    private val onNavStateChanged: () -> Unit,
    private val treeRev: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Flips the captured value, not the live flag, so the callback must be rebuilt whenever
        // expanded changes.
        node.group.isExpanded = !expanded
        // The revision bump forces the tree to recompose with the new state.
        treeRev.value++
        onNavStateChanged()
    }
}
