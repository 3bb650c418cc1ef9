package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.KeyboardFocusManager

/**
 * Suit le focus « fenêtres de l'app » GLOBALEMENT, en observant la fenêtre
 * active du [KeyboardFocusManager] : vrai tant qu'une fenêtre de l'app a le
 * focus clavier, faux dès que le focus quitte l'app.
 */
object AppFocusTracker {

    /**
     * Starts true so the UI treats the app as focused until start() reads the real active window.
     */
    var focused by mutableStateOf(true)
        private set

    private var started = false

    fun start() {
        // Guard against calling start twice, which would register a second listener on the focus
        // manager.
        if (started) return
        started = true
        val kfm = KeyboardFocusManager.getCurrentKeyboardFocusManager()
        // Seeds the value from the current state, since the listener only fires on later changes.
        focused = kfm.activeWindow != null
        kfm.addPropertyChangeListener("activeWindow") { evt ->
            // Non-null = l'une de nos fenêtres a le focus clavier.
            focused = evt.newValue != null
        }
    }
}
