package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.type

/**
 * While capturing, every key event is consumed. Escape cancels without changing the chord.
 */
internal fun chordKeyHandler(
    capturing: MutableState<Boolean>,
    chordStr: MutableState<String>,
): (KeyEvent) -> Boolean = { ev ->
    if (!capturing.value) {
        false
    } else {
        if (ev.type == KeyEventType.KeyDown) {
            if (ev.key == Key.Escape) {
                capturing.value = false
            } else {
                // Keys without a chord token are ignored and capture continues.
                val token = chordToken(ev.key.nativeKeyCode)
                if (token != null) {
                    val mods = buildList {
                        if (ev.isCtrlPressed) add("CTRL")
                        if (ev.isShiftPressed) add("SHIFT")
                        if (ev.isAltPressed) add("ALT")
                        if (ev.isMetaPressed) add("META")
                    }
                    // A chord needs at least one modifier, so a bare key never ends capture.
                    // Modifiers always come in the order CTRL, SHIFT, ALT, META, for example
                    // "CTRL+SHIFT+K".
                    if (mods.isNotEmpty()) {
                        val c = (mods + token).joinToString("+")
                        chordStr.value = c; Prefs.quickAccessChord = c
                        QuickAccess.chord = c; capturing.value = false
                    }
                }
            }
        }
        true
    }
}
