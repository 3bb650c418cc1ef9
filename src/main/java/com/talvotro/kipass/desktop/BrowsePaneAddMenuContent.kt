package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Create
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * "+" add-action DropdownMenu contents: "New entry" (primary action, closes
 * the menu and invokes [onNew]), then "Add group…" / "Add smart group…"
 * which each dismiss the menu and open their respective naming dialogs.
 */
@Composable
internal fun ColumnScope.BrowsePaneAddMenuContent(
    onNew: () -> Unit,
    showAddMenu: MutableState<Boolean>,
    showNewGroup: MutableState<Boolean>,
    showNewSmartGroup: MutableState<Boolean>,
) {
    // The click lambda is remembered per onNew so recomposition reuses it; it closes the menu
    // before running onNew.
    DropdownMenuItem(
        text = { Text("New entry") },
        onClick = remember(onNew) { { dismissAndRun(onNew, showAddMenu) } },
        leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
    )
    HorizontalDivider()
    DropdownMenuItem(
        text = { Text("Add group…") },
        onClick = remember {
            {
                // The menu is closed before the naming dialog opens, so the two never show
                // together.
                showAddMenu.value = false
                showNewGroup.value = true
            }
        },
        leadingIcon = { Icon(Icons.Default.Create, contentDescription = null) },
    )
    DropdownMenuItem(
        text = { Text("Add smart group…") },
        onClick = remember {
            {
                showAddMenu.value = false
                showNewSmartGroup.value = true
            }
        },
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
    )
}

/**
 * The menu closes first, so it is already marked hidden while onNew runs.
 */
private fun dismissAndRun(onNew: () -> Unit, showAddMenu: MutableState<Boolean>) {
    showAddMenu.value = false
    onNew()
}
