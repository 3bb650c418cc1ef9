package com.talvotro.kipass.desktop

import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Render a PDF's pages to bitmaps off the main thread. */
internal suspend fun loadPdfPages(bytes: ByteArray): List<ImageBitmap> =
    withContext(Dispatchers.IO) { AttachmentPreview.renderPdf(bytes) }
