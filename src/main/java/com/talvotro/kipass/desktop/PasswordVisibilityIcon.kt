package com.talvotro.kipass.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Ícone Mostrar/Ocultar, alternando conforme selReveal.
@Composable
internal fun PasswordVisibilityIcon(selReveal: MutableState<Boolean>) {
    // The icon shows the action a click performs: VisibilityOff while revealed, Visibility while
    // hidden. The label follows the same state.
    Icon(
        imageVector = if (isRevealed(selReveal)) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
        contentDescription = optInA11yLabel(
            if (isRevealed(selReveal)) tr("hide") else tr("show"),
        ),
    )
}

/** Whether the secret behind [selReveal] is shown. */
internal fun isRevealed(selReveal: MutableState<Boolean>): Boolean = selReveal.value
