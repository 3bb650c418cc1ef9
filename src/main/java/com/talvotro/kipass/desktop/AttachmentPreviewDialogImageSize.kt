package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Writes the decoded bitmap's pixel dimensions into [detail]; a null image leaves it untouched.
fun updateImageSizeDetail(img: ImageBitmap?, detail: MutableState<String>) {
    // Example: a 1920 by 1080 bitmap yields "1920 × 1080 px"; the previous text stays while
    // decoding is pending.
    if (img != null) detail.value = "${img.width} × ${img.height} px"
}
