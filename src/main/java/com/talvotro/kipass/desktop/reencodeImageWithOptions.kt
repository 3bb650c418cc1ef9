/*
 * Reads the current value of each option state and passes them in order to the attachment image
 * re-encoder, returning its bytes or null.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

fun reencodeImageWithOptions(
    bytes: ByteArray,
    format: MutableState<String>,
    includeAlpha: MutableState<Boolean>,
    bitsPerChannel: MutableState<Int>,
    quality: MutableState<Float>,
    maxDimension: MutableState<Int>,
): ByteArray? =
    AttachmentPreview.reencodeImage(
        bytes,
        format.value,
        includeAlpha.value,
        bitsPerChannel.value,
        quality.value,
        maxDimension.value,
    )
