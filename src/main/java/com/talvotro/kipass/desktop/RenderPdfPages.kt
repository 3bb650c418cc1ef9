package com.talvotro.kipass.desktop

import androidx.compose.ui.graphics.ImageBitmap

/** Renders the PDF attachment [bytes] to a list of [ImageBitmap] pages. */
internal fun renderPdfPages(bytes: ByteArray): List<ImageBitmap> = AttachmentPreview.renderPdf(bytes)
