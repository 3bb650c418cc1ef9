/*
 * Runs a pending HEIC conversion on the IO dispatcher and reports the result through Compose
 * state.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun convertImagePreview(
    converting: MutableState<String?>,
    bytes: ByteArray,
    converted: MutableState<ByteArray?>,
    failed: MutableState<Boolean>,
) {
    // A null format means no conversion is pending, so the function returns at once.
    val fmt = converting.value ?: return
    val result = withContext(Dispatchers.IO) { AttachmentPreview.convertHeic(bytes, fmt) }
    converting.value = null
    // Success stores the converted bytes. A null result sets the failure flag instead.
    if (result != null) converted.value = result else failed.value = true
}
