package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

/**
 * Live theme preferences held in compose state. A null [accent] means "no
 * custom accent — use the palette default".
 */
object ThemeState {
    /** Custom accent color, or null for the default. */
    var accent: Color? by mutableStateOf<Color?>(null)

    /**
     * Starts from the stored preference when the object is first used; later changes update
     * compose state.
     */
    var appearance: String by mutableStateOf(Prefs.appearance)
}
