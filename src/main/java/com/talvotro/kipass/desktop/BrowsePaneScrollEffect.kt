package com.talvotro.kipass.desktop

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.lastTopVisibleEntry

/**
 * Restores [KdbxGroup.lastTopVisibleEntry] scroll position for
 * [selectedGroup] (if still present in [shownState]), then collects
 * top-visible-entry changes.
 */
internal suspend fun browsePaneScrollEffect(
    selectedGroup: KdbxGroup?,
    shownState: State<List<KdbxEntry>>,
    listState: LazyListState,
    onNavStateChanged: () -> Unit,
) {
    // Without a selected group there is nothing to restore or track, so the effect ends at once.
    val g = selectedGroup ?: return
    val lastTopVisible = g.lastTopVisibleEntry
    if (lastTopVisible != null) {
        // The scroll is restored only if the saved entry is still in the shown list; a
        // filtered-out entry leaves the scroll where it is.
        val idx = shownState.value.indexOfFirst { it.uuid == lastTopVisible }
        // A failure to scroll is swallowed so that tracking below still starts.
        if (idx >= 0) runCatching { listState.scrollToItem(idx) }
    }
    // This suspends until cancelled, writing every new top index back to the group.
    snapshotFlow { listState.firstVisibleItemIndex }
        .collect(TopVisibleEntryCollector(shownState, g, onNavStateChanged))
}
