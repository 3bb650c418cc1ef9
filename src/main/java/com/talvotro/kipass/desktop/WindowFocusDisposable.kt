package com.talvotro.kipass.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowFocusListener

/**
 * Removes the focus listener from this window when the effect leaves composition, so a closed
 * window stops reporting focus.
 */
class WindowFocusDisposable(
    private val scope: FrameWindowScope,
    private val listener: WindowFocusListener,
) : DisposableEffectResult {
    override fun dispose() {
        scope.window.removeWindowFocusListener(listener)
    }
}
