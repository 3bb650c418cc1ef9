/*
 * Adapts a LAN sync coordinator into a disposable effect result whose disposal stops it.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.DisposableEffectResult

@Suppress("FunctionName")
internal fun LanSyncDisposable(coord: LanSyncCoordinator) = object : DisposableEffectResult {
    override fun dispose() = coord.stop()
}
