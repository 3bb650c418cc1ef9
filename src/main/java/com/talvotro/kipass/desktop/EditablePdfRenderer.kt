/*
 * Renders the PDF bytes currently held in the state into bitmaps through
 * AttachmentPreview.renderPdf.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap

private suspend fun editablePdfRenderer(bytesDelegate: MutableState<ByteArray>): List<ImageBitmap> =
    AttachmentPreview.renderPdf(bytesDelegate.value)
