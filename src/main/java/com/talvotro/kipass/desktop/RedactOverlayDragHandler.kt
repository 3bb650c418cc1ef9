/*
 * Lets the user draw rectangles by dragging. Drag start seeds a zero-size draft at the pointer,
 * each move rebuilds the draft from the start point and current position, and both are clamped to
 * displayRect through clampRectToBounds. Drag end appends a large enough draft to rects and then
 * clears it, while cancel clears it without adding anything.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

private class RedactOverlayDragHandler(
    private val draft: MutableState<Rect?>,
    private val displayRect: Rect,
    private val rects: MutableState<List<Rect>>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Shared by the onDragStart and onDrag callbacks, and set again at the start of each new
        // gesture.
        var start = Offset.Zero
        // Taking min and max keeps the width positive in any drag direction: a start of (50,40)
        // and a current point of (20,90) give left 20, top 40, right 50 and bottom 90.
        detectDragGestures(
            onDragStart = { pos ->
                start = pos
                draft.value =
                    clampRectToBounds(
                        Rect(
                            left = pos.x,
                            top = pos.y,
                            right = pos.x,
                            bottom = pos.y,
                        ),
                        displayRect,
                    )
            },
            onDragEnd = {
                val d = draft.value
                // Drafts smaller than 10 in either dimension are discarded.
                if (d != null && d.width >= 10f && d.height >= 10f) {
                    // Assigns a new list rather than changing the old one, so the state gets a new
                    // value. A 12 by 8 draft would not reach this line.
                    rects.value = rects.value + d
                }
                draft.value = null
            },
            onDragCancel = {
                draft.value = null
            },
            onDrag = { change, _ ->
                change.consume()
                val cur = change.position
                draft.value =
                    clampRectToBounds(
                        Rect(
                            left = kotlin.math.min(start.x, cur.x),
                            top = kotlin.math.min(start.y, cur.y),
                            right = kotlin.math.max(start.x, cur.x),
                            bottom = kotlin.math.max(start.y, cur.y),
                        ),
                        displayRect,
                    )
            },
        )
    }
}
