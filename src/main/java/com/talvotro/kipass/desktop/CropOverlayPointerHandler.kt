/*
 * Turns pointer drags into updates of a shared crop rectangle. A press near a corner resizes from
 * that corner, a press elsewhere inside the rectangle moves it, and any other press leaves it
 * unchanged. Drag start sets the mode in two locals, each drag step reads them, and drag end or
 * cancel clears them.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Suspends inside detectDragGestures, reading and writing cropRect on every drag event.
 */
private suspend fun CropOverlayPointerHandler(
    cropRect: MutableState<Rect>,
    hitRadiusPx: Float,
    displayRect: Rect,
    minSizePx: Float,
    pointerInputScope: PointerInputScope,
) {
    var activeCorner: CropCorner? = null
    var moving = false
    pointerInputScope.detectDragGestures(
        onDragStart = { pos ->
            val c = cropRect.value
            val corners = listOf(
                CropCorner.TOP_LEFT to Offset(c.left, c.top),
                CropCorner.TOP_RIGHT to Offset(c.right, c.top),
                CropCorner.BOTTOM_LEFT to Offset(c.left, c.bottom),
                CropCorner.BOTTOM_RIGHT to Offset(c.right, c.bottom),
            )
            // Grab the nearest corner if within reach, otherwise drag the whole rect when pressed inside it
            val nearest = corners.minByOrNull { (_, pt) -> (pt - pos).getDistance() }
            activeCorner = if (nearest != null && (nearest.second - pos).getDistance() <= hitRadiusPx) {
                nearest.first
            } else null
            moving = activeCorner == null && c.contains(pos)
        },
        onDragEnd = {
            activeCorner = null
            moving = false
        },
        onDragCancel = {
            activeCorner = null
            moving = false
        },
        onDrag = { change, drag ->
            change.consume()
            val corner = activeCorner
            cropRect.value = when {
                corner != null -> resizeCropRect(cropRect.value, corner, drag.x, drag.y, displayRect, minSizePx)
                // Move mode keeps width and height fixed and shifts only the origin.
                moving -> {
                    val c = cropRect.value
                    // Example: with a display spanning x from 0 to 100 and a rect 30 wide at left
                    // 60, a drag of +20 gives 80, which is clamped to 70 so the right edge lands
                    // on 100. If the rect is wider than the display, the upper bound drops to
                    // display.left and the left edge pins there.
                    val w = c.right - c.left
                    val h = c.bottom - c.top
                    // Keep the moved rect inside the display area
                    val newLeft = (c.left + drag.x).coerceIn(
                        displayRect.left,
                        (displayRect.right - w).coerceAtLeast(displayRect.left),
                    )
                    val newTop = (c.top + drag.y).coerceIn(
                        displayRect.top,
                        (displayRect.bottom - h).coerceAtLeast(displayRect.top),
                    )
                    Rect(newLeft, newTop, newLeft + w, newTop + h)
                }
                else -> cropRect.value
            }
        },
    )
}
