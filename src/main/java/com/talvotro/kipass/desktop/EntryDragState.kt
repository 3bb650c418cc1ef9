package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import com.talvotro.kipass.kdbx.KdbxEntry

/**
 * Drag-and-drop state for dragging a [KdbxEntry] onto a group.
 *
 * Drop targets register their bounds in [targetBounds] keyed by group UUID,
 * and [hitTest] picks the group whose bounds contain the pointer.
 */
class EntryDragState {
    var entry: KdbxEntry? by mutableStateOf(null)
    var pointerInRoot: Offset by mutableStateOf(Offset.Zero)
    var hoveredGroupUuid: String? by mutableStateOf(null)

    /**
     * Keyed by group UUID, so a target registering again replaces its old bounds.
     */
    val targetBounds: SnapshotStateMap<String, Rect> = mutableStateMapOf()

    /** Set when a drop landed on a group: the dragged entry and the target group UUID. */
    var pendingDrop: Pair<KdbxEntry, String>? by mutableStateOf(null)

    /**
     * When bounds overlap, the first matching map entry wins. Null means the pointer is over no
     * registered group.
     */
    fun hitTest(point: Offset): String? = targetBounds.entries.firstOrNull { it.value.contains(point) }?.key

    /**
     * pendingDrop and targetBounds are left untouched, so a drop recorded just before the reset
     * survives it.
     */
    fun reset() {
        entry = null
        hoveredGroupUuid = null
    }
}
