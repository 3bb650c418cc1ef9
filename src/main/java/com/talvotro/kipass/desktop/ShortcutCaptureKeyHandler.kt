/*
 * Key listener that captures a new shortcut chord for one action. It ignores everything but
 * key-down events and lone modifier presses, then turns the chord into a binding via
 * KeyboardShortcuts.chordOf and stores it with KeyboardShortcuts.set. The capture closes through
 * onDone on success or Esc, while rejections write a translated message into the shared error
 * state and keep listening.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Records the next chord you press. A chord that needs a Ctrl/Cmd
 *  but lacks one is rejected with a hint. Esc cancels.
 */
internal class ShortcutCaptureKeyHandler(
    private val onDone: () -> Unit,
    private val action: ShortcutAction,
    private val error: MutableState<String>,
) : ((KeyEvent) -> Boolean) {
    override fun invoke(ev: KeyEvent): Boolean {
        // Key-up events are left unconsumed; every later path returns true.
        if (ev.type != KeyEventType.KeyDown) return false
        if (ev.key == Key.Escape) { onDone(); return true }
        val isModifier = ev.key == Key.CtrlLeft || ev.key == Key.CtrlRight ||
            ev.key == Key.ShiftLeft || ev.key == Key.ShiftRight ||
            ev.key == Key.AltLeft || ev.key == Key.AltRight ||
            ev.key == Key.MetaLeft || ev.key == Key.MetaRight
        if (isModifier) return true  // wait for the actual letter
        val mod = KeyboardShortcuts.chordOf(ev, ev.isCtrlPressed || ev.isMetaPressed)
        // A null chord keeps the capture open and shows a hint.
        if (mod == null) { error.value = tr("kb_needs_ctrl"); return true }
        // Taken fills the %1$s placeholder with the conflicting action's label.
        when (val r = KeyboardShortcuts.set(action, mod)) {
            is KeyboardShortcuts.Check.Ok -> onDone()
            is KeyboardShortcuts.Check.Reserved -> error.value = tr("kb_reserved")
            is KeyboardShortcuts.Check.Taken ->
                error.value = tr("kb_taken").replace("%1\$s", shortcutLabel(r.by))
        }
        return true
    }
}
