/*
 * Writes an image's pixel dimensions into the detail text state.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

fun refreshImageSizeDetail(img: ImageBitmap?, detail: MutableState<String?>) {
    // A null image leaves the detail text as it is. A 640 by 480 image gives "640 × 480 px".
    img?.let { detail.value = "${it.width} × ${it.height} px" }
}
