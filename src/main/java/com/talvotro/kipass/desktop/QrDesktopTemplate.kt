package com.talvotro.kipass.desktop

import androidx.compose.ui.graphics.vector.ImageVector

/** A desktop QR content preset: a label key, an icon and the template text. */
internal data class QrDesktopTemplate(val labelKey: String, val icon: ImageVector, val text: String)
