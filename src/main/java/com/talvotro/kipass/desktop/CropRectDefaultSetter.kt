/*
 * Sets the crop state to the given default rectangle only while it still equals Rect.Zero.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect

internal suspend fun applyDefaultCropRect(cropRectState: MutableState<Rect>, dRect: Rect) {
    if (cropRectState.value == Rect.Zero) cropRectState.value = dRect
}
