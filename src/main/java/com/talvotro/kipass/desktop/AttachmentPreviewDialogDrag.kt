package com.talvotro.kipass.desktop

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

// Accumulates drag deltas into [offset].
suspend fun PointerInputScope.trackDrag(offset: MutableState<Offset>) {
    // Deltas are summed without bounds, so the offset can drift arbitrarily far; the pointer
    // change is not consumed here.
    detectDragGestures { change, drag: Offset ->
        offset.value = offset.value + drag
    }
}
