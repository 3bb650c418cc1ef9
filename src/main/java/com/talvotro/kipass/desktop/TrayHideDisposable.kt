package com.talvotro.kipass.desktop

import androidx.compose.runtime.DisposableEffectResult

/**
 * Hides the tray icon when the owning effect is disposed.
 */
class TrayHideDisposable : DisposableEffectResult {
    override fun dispose() {
        AwtTray.hide()
    }
}
