package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

// Id of the currently focused window, held as Compose state so readers recompose on change.
private object FocusedWindow {
    /**
     * Starts at 0 until a window reports focus.
     */
    var id by mutableStateOf(0)
}
