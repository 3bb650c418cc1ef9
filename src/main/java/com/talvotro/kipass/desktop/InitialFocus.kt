package com.talvotro.kipass.desktop

import androidx.compose.ui.focus.FocusRequester

/** Request focus, ignoring any failure. */
internal fun FocusRequester.requestInitialFocus() {
    // The requester may not be attached yet; a failed request is silently dropped.
    runCatching { requestFocus() }
}
