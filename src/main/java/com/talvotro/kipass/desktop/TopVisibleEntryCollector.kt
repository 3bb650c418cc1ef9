package com.talvotro.kipass.desktop

import androidx.compose.runtime.State
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.lastTopVisibleEntry
import kotlinx.coroutines.flow.FlowCollector

internal class TopVisibleEntryCollector(
    private val shownState: State<List<KdbxEntry>>,
    private val g: KdbxGroup,
    private val onNavStateChanged: () -> Unit,
) : FlowCollector<Int> {
    /**
     * An index beyond the shown list, such as one from an empty or shrunken list, is ignored,
     * leaving the group's saved entry unchanged.
     */
    override suspend fun emit(value: Int) {
        val entry = shownState.value.getOrNull(value) ?: return
        g.lastTopVisibleEntry = entry.uuid
        onNavStateChanged()
    }
}
