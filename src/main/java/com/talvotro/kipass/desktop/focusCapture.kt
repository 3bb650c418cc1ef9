/*
 * Requests focus for the capture target while capturing is on, ignoring any failure.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

internal suspend fun focusCapture(capturing: MutableState<Boolean>, capFocus: FocusRequester) {
    if (capturing.value) runCatching { capFocus.requestFocus() }
}
