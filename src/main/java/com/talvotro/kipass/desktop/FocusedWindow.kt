package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Id of the currently focused window, held as Compose state so readers recompose on change.
internal object FocusedWindow {
    /**
     * Starts at 0 until a window reports focus.
     */
    var id by mutableStateOf(0)
}
