package com.talvotro.kipass.desktop

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** PDF page count, computed off the main thread. */
internal suspend fun countPdfPages(bytes: ByteArray): Int =
    withContext(Dispatchers.IO) { AttachmentPreview.pdfPageCount(bytes) }
