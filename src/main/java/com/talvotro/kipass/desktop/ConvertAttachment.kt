package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Re-encode an image attachment off-thread and report the outcome. A non-null
 * result is passed to [onConvert]; `null` is ignored. The converting flag is
 * always cleared.
 */
internal suspend fun convertAttachment(
    bytes: ByteArray,
    fmt: String,
    includeAlpha: Boolean,
    bitsPerChannel: Int,
    quality: Float,
    maxDim: Int?,
    onConvert: (ByteArray) -> Unit,
    converting: MutableState<Boolean>,
) {
    // Re-encoding blocks, so it runs on the IO dispatcher and the caller resumes afterwards.
    val out = withContext(Dispatchers.IO) {
        AttachmentPreview.reencodeImage(
            bytes,
            fmt,
            includeAlpha,
            bitsPerChannel,
            quality,
            maxDim,
        )
    }
    // Cleared only after the re-encode returns, on the caller's context, so the flag stays set for
    // the whole conversion.
    converting.value = false
    // A null result leaves the attachment unchanged and raises no error.
    if (out != null) onConvert(out)
}
