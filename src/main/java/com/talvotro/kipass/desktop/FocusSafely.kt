package com.talvotro.kipass.desktop

import androidx.compose.ui.focus.FocusRequester

/** Requests focus, ignoring any failure (e.g. when the target isn't attached yet). */
internal suspend fun FocusRequester.focusSafely() {
    // requestFocus can throw when the target has no attached focus node; runCatching swallows
    // that.
    runCatching { requestFocus() }
}
