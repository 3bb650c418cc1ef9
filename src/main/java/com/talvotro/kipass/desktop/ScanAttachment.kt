package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Clean a scanned image off-thread. A non-null result is passed to
 * [onConvert]; otherwise the attachment is left untouched and a failure flag
 * is raised. The cleaning flag is always cleared.
 */
internal suspend fun scanAttachment(
    bytes: ByteArray,
    name: String,
    onConvert: (ByteArray) -> Unit,
    cleaningScan: MutableState<Boolean>,
    scanCleanupFailed: MutableState<Boolean>,
) {
    val out = withContext(Dispatchers.IO) {
        AttachmentPreview.scanCleanImage(bytes, name)
    }
    // Cleared before the outcome is reported, so a failure never leaves the cleaning flag set.
    cleaningScan.value = false
    // A null result raises the failure flag instead of replacing the bytes.
    if (out != null) onConvert(out) else scanCleanupFailed.value = true
}
