/*
 * Builds a share preview bitmap, watermarking the bytes first only when the toggle is on and its
 * text is not blank. PDFs yield their first rendered page, other files a decoded image, and any
 * exception thrown on the way is caught into the returned Result.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import org.apache.pdfbox.pdmodel.PDDocument

internal fun shareWithWatermarkResult(
    isPdf: Boolean,
    bytes: ByteArray,
    name: String,
    watermarkEnabled: MutableState<Boolean>,
    watermarkText: MutableState<String>,
): Result<ImageBitmap?> = runCatching {
    if (isPdf) {
        val out =
            if (watermarkEnabled.value && watermarkText.value.isNotBlank()) {
                // The loaded document is closed by use once the watermarked bytes come back.
                PDDocument.load(bytes).use { doc ->
                    PdfWatermark.watermarked(doc, watermarkText.value)
                }
            } else {
                bytes
            }
        // An empty render list gives a null bitmap rather than a failure.
        AttachmentPreview.renderPdf(out, 100f, 1).firstOrNull()
    } else {
        val out =
            if (watermarkEnabled.value && watermarkText.value.isNotBlank()) {
                AttachmentPreview.watermarkImage(bytes, name, watermarkText.value)
            } else {
                bytes
            }
        // A null from watermarkImage also gives a null bitmap rather than a failure.
        out?.let { AttachmentPreview.decodeImage(it) }
    }
}
