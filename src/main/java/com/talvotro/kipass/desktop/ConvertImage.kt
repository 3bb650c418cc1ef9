package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Encodes [bytes] with the given settings on an IO thread, then invokes [onConvert] with the result. */
internal suspend fun convertImage(
    onConvert: (ByteArray) -> Unit,
    bytes: ByteArray,
    fmt: String,
    includeAlpha: Boolean,
    bitsPerChannel: Int,
    quality: Float,
    converting: MutableState<Boolean>,
) {
    val encoded = withContext(Dispatchers.IO) {
        AttachmentPreview.reencodeImage(
            bytes,
            fmt,
            includeAlpha,
            bitsPerChannel,
            quality,
        )
    }
    // The flag is cleared even when encoding yields null, so the UI leaves its converting state
    // either way.
    converting.setConverting(false)
    // A null result skips onConvert, leaving the caller's bytes unchanged.
    encoded?.let { onConvert(it) }
}

private fun MutableState<Boolean>.setConverting(value: Boolean) { this.value = value }
