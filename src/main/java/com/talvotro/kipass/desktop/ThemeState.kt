package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/** App-wide live theme: accent + appearance held as Compose state so changes repaint immediately.
 *  The appearance starts from the value stored in [Prefs]. */
object ThemeState {
    /** The user's chosen accent seed, or null for the default. */
    var accent: Color? by mutableStateOf(null)

    /** The chosen appearance. */
    var appearance: String by mutableStateOf(Prefs.appearance)
}
