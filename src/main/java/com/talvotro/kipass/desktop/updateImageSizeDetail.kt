/*
 * Puts the image's width and height in pixels into the detail text.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

fun updateImageSizeDetail(img: ImageBitmap?, detail: MutableState<String?>) {
    // Nothing changes when the image is null. A 1024 by 768 image gives "1024 × 768 px".
    img?.let { detail.value = "${it.width} × ${it.height} px" }
}
