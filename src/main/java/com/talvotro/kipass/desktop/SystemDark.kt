package com.talvotro.kipass.desktop

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable

/** True when the system appearance is dark (the "system" choice of [ThemeState.appearance]). */
@Composable
fun isSystemDark(): Boolean = isSystemInDarkTheme()
