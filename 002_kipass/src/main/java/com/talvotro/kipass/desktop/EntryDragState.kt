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
 * Tracks an in-progress drag of a vault entry onto a group drop target.
 *
 * Usage:
 *  - The dragged card writes [entry] + [pointerInRoot] while the user drags.
 *  - Each drop target registers its bounds into [targetBounds][this.targetBounds];
 *    [hitTest] picks the first registered target under the pointer.
 *  - When a drop should occur, [pendingDrop] is set to trigger the move.
 */
class EntryDragState {
    /** Entry currently being dragged, or null between drags. */
    var entry: KdbxEntry? by mutableStateOf(null)

    /** Latest pointer position in the shared root coordinate space. */
    var pointerInRoot: Offset by mutableStateOf(Offset.Zero)

    /** Group UUID the pointer is hovering, or null if not over a target. */
    var hoveredGroupUuid: String? by mutableStateOf(null)

    /** Bounds of each registered drop target, in the same coordinate space as [pointerInRoot]. */
    val targetBounds: SnapshotStateMap<String, Rect> = mutableStateMapOf()

    /** Entry and target group UUID of a drop waiting to be carried out, or null. */
    var pendingDrop: Pair<KdbxEntry, String>? by mutableStateOf(null)

    /** Returns the key of the first registered target whose bounds contain [point], or null. */
    fun hitTest(point: Offset): String? =
        targetBounds.entries
            .firstOrNull { it.value.contains(point) }
            ?.key

    /**
     * Clears only the active drag and hover; pendingDrop and targetBounds are left as they are, so
     * a drop set just before the reset still reaches the move, and registered targets stay for the
     * next drag.
     */
    fun reset() {
        entry = null
        hoveredGroupUuid = null
    }
}
