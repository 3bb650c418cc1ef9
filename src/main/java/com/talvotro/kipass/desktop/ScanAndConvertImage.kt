package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun scanAndConvertImage(
    onConvert: (ByteArray) -> Unit,
    bytes: ByteArray,
    name: String,
    cleaningScan: MutableState<Boolean>,
    scanCleanupFailed: MutableState<Boolean>,
) {
    // Scanning runs on the IO dispatcher, keeping the caller's thread unblocked.
    val cleaned = withContext(Dispatchers.IO) { AttachmentPreview.scanCleanImage(bytes, name) }
    cleaningScan.setCleaning(false)
    // The cleaning flag is already cleared here; a null result raises the failure flag instead of
    // converting.
    if (cleaned != null) onConvert(cleaned) else scanCleanupFailed.setFailed(true)
}

private fun MutableState<Boolean>.setCleaning(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.setFailed(value: Boolean) { this.value = value }
