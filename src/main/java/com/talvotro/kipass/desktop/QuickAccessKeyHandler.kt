package com.talvotro.kipass.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.talvotro.kipass.kdbx.KdbxEntry

internal class QuickAccessKeyHandler(private val matches: List<KdbxEntry>) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only key-down is handled, so the matching key-up of the same press is not consumed and
        // cannot act twice.
        if (ev.type != KeyEventType.KeyDown) return false
        return when {
            ev.key == Key.Escape -> { QuickAccess.visible = false; true }
            // Enter is consumed even with no matches; with an empty list nothing is picked.
            ev.key == Key.Enter -> { matches.firstOrNull()?.let { QuickAccess.onPick(it, 'P') }; true }
            else -> false
        }
    }
}
