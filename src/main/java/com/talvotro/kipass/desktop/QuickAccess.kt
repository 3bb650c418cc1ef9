package com.talvotro.kipass.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry

/**
 * Shared observable state for the quick-access opener: whether it is enabled, its
 * key chord, visibility, the entries it offers and the callback run on a pick.
 */
object QuickAccess {
    /**
     * mutableStateOf lets composables reading these fields recompose when they change.
     */
    var enabled by mutableStateOf(false)
    var chord by mutableStateOf("CTRL+SHIFT+SPACE")
    var visible by mutableStateOf(false)
    var entries: List<KdbxEntry> by mutableStateOf(emptyList())
    /**
     * A plain var, not state, so replacing the callback triggers no recomposition.
     */
    var onPick: (KdbxEntry, autoSubmit: Char) -> Unit = { _, _ -> }
    /** Optional custom opener UI; null when none is set. */
    var openerContent: (@Composable () -> Unit)? by mutableStateOf(null)

    /**
     * Copies [text], from the entry [e] of the base [db], to the clipboard, cleared after
     * [Prefs.clipboardClearSeconds] ([SecretClipboard]).
     */
    fun autoCopy(text: String, db: KdbxDatabase? = null, e: KdbxEntry? = null) = SecretClipboard.copy(text, db, e)
}
