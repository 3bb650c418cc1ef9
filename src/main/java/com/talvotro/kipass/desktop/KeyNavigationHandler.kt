package com.talvotro.kipass.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Handles left/right arrow key presses by invoking [onPrev] or [onNext].
 * Returns true only when a matching callback was present and invoked.
 */
internal class KeyNavigationHandler(
    private val onPrev: (() -> Unit)?,
    private val onNext: (() -> Unit)?,
) : (KeyEvent) -> Boolean {
    override fun invoke(ev: KeyEvent): Boolean {
        // Only KeyDown counts, so one press fires a single callback; KeyUp and repeat-free release
        // events fall through as unhandled.
        if (ev.type != KeyEventType.KeyDown) return false
        return when (ev.key) {
            // The inner return yields true after calling onPrev; a null onPrev leaves the key
            // unhandled so others may consume it.
            Key.DirectionLeft -> { onPrev?.also { it(); return true } != null }
            Key.DirectionRight -> { onNext?.also { it(); return true } != null }
            else -> false
        }
    }
}
