package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

// Refresh a nullable decoded [img]'s detail line to its pixel dimensions.
// A null image leaves [detail] untouched.
fun refreshImageSizeDetail(img: ImageBitmap?, detail: MutableState<String>) {
    // Same format as the other size helper, e.g. "640 × 480 px"; keep both strings identical.
    if (img != null) detail.value = "${img.width} × ${img.height} px"
}
