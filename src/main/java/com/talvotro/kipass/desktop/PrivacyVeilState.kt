package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Shared state of the privacy veil that masks the app window. [onReveal] is the callback used to reveal it.
 */
object PrivacyVeilState {
    /**
     * This is Compose state, so UI that reads it recomposes when it changes.
     */
    var veiled: Boolean by mutableStateOf(false)
    /**
     * The default does nothing until some UI assigns a real reveal action.
     */
    var onReveal: () -> Unit = {}
}
