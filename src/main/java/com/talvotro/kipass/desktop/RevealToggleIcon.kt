/*
 * Draws an eye icon whose glyph and label follow a shared Boolean reveal state.
 */
package com.talvotro.kipass.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class RevealToggleIcon(private val selReveal: MutableState<Boolean>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading selReveal.value during composition makes the icon redraw when it flips; true
        // shows the crossed-out eye labelled hide.
        Icon(
            if (selReveal.value) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
            optInA11yLabel(if (selReveal.value) tr("hide") else tr("show")),
        )
    }
}
