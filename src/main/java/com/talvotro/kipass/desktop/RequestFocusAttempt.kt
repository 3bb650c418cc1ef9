/*
 * Requests focus and swallows any exception the request throws.
 */
package com.talvotro.kipass.desktop

import androidx.compose.ui.focus.FocusRequester

private fun requestFocusAttempt(focus: FocusRequester) {
    runCatching { focus.requestFocus() }
}
