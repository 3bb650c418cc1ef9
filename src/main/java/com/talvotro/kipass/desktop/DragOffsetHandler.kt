/*
 * Adds each pointer drag movement to a shared Compose offset state, so anything reading that state
 * follows the drag.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class DragOffsetHandler(private val offset: MutableState<Offset>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Each delta adds to the current value and nothing resets it, so repeated drags keep
        // adding to the offset.
        detectDragGestures { _, drag -> offset.value += drag }
    }
}
