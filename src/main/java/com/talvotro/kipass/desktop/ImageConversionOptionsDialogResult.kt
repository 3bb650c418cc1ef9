package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

// Re-encodes the source [bytes] using the current values of the conversion options
// ([format]/[includeAlpha]/[bitsPerChannel]/[quality]) and returns the result.
fun convertImage(
    bytes: ByteArray,
    format: MutableState<String>,
    includeAlpha: MutableState<Boolean>,
    bitsPerChannel: MutableState<Int>,
    quality: MutableState<Float>,
): ByteArray? = AttachmentPreview.reencodeImage(
    bytes, format.value, includeAlpha.value, bitsPerChannel.value, quality.value,
)
