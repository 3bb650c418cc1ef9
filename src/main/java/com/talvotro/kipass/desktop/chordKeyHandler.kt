/*
 * Builds the key handler for recording a quick-access chord. While capturing is on, a key-down of
 * a supported key with at least one modifier becomes a string such as "CTRL+SHIFT+K". That string
 * is stored in the given state, in Prefs and in QuickAccess, and capture ends. Escape ends capture
 * without changing anything. chordToken supplies the key part from the AWT key code.
 */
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

internal fun chordKeyHandler(
    capturing: MutableState<Boolean>,
    chordStr: MutableState<String>,
): (KeyEvent) -> Boolean = { ev ->
    if (!capturing.value) {
        // Not capturing, so the event is left for other handlers.
        false
    } else {
        if (ev.type == KeyEventType.KeyDown) {
            if (ev.key == Key.Escape) {
                capturing.value = false
            } else {
                // Gives null for pressed modifier keys themselves, so holding Ctrl alone records
                // nothing and capture continues.
                val token = chordToken(ev.key.nativeKeyCode)
                if (token != null) {
                    // Modifiers are always listed in this order, so Alt+Ctrl+F5 is stored as
                    // "CTRL+ALT+F5".
                    val mods = buildList {
                        if (ev.isCtrlPressed) add("CTRL")
                        if (ev.isShiftPressed) add("SHIFT")
                        if (ev.isAltPressed) add("ALT")
                        if (ev.isMetaPressed) add("META")
                    }
                    // A bare key without any modifier is ignored and capture stays on.
                    if (mods.isNotEmpty()) {
                        val c = (mods + token).joinToString("+")
                        chordStr.value = c; Prefs.quickAccessChord = c
                        QuickAccess.chord = c; capturing.value = false
                    }
                }
            }
        }
        // While capturing, every event is consumed, including key-ups and unsupported keys, so
        // none reach other handlers.
        true
    }
}

/**
 * The key part of a quick-access chord for an AWT key code ([Key.nativeKeyCode] on the desktop),
 * spelt as [GlobalHotkey] reads it: "A"–"Z", "0"–"9", "SPACE" and "F1"–"F24". Any other key,
 * modifiers included, gives null.
 */
internal fun chordToken(nativeKeyCode: Int): String? = when (nativeKeyCode) {
    in java.awt.event.KeyEvent.VK_A..java.awt.event.KeyEvent.VK_Z,
    in java.awt.event.KeyEvent.VK_0..java.awt.event.KeyEvent.VK_9 -> nativeKeyCode.toChar().toString()
    java.awt.event.KeyEvent.VK_SPACE -> "SPACE"
    in java.awt.event.KeyEvent.VK_F1..java.awt.event.KeyEvent.VK_F12 ->
        "F${nativeKeyCode - java.awt.event.KeyEvent.VK_F1 + 1}"
    in java.awt.event.KeyEvent.VK_F13..java.awt.event.KeyEvent.VK_F24 ->
        "F${nativeKeyCode - java.awt.event.KeyEvent.VK_F13 + 13}"
    else -> null
}
