package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Desktop: diálogo para compartir un adjunto (imagen o PDF) con marca de agua opcional y
 * vista previa en vivo.
 */
@Composable
fun ShareWithWatermarkDialog(
    name: String,
    bytes: ByteArray,
    onDismiss: () -> Unit,
    onShare: (ByteArray) -> Unit,
) {
    val isPdf = AttachmentPreview.isPdf(name)
    // true solo si la imagen JPEG compartida lleva metadata EXIF (GPS / cámara / exposición).
    val hasMetadata = remember(bytes, isPdf) {
        // Only JPEG files are checked for metadata; PDFs and other images always report none.
        if (isPdf || !AttachmentPreview.isJpeg(name)) {
            false
        } else {
            // A parse error in EXIF is treated as no metadata rather than breaking the dialog.
            val m = runCatching { JpegExif.read(bytes) }.getOrNull()
            m != null && (m.hasGps || m.hasCameraInfo || m.hasExposureInfo)
        }
    }
    // Watermark starts off, so the first preview renders the unmodified file without the debounce.
    val enabled = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf(tr("watermark_text")) }
    val restrictCopying = remember { mutableStateOf(false) }
    val openPasswordEnabled = remember { mutableStateOf(false) }
    val openPassword = remember { mutableStateOf("") }
    val previewBitmap = remember { mutableStateOf<ImageBitmap?>(null) }
    val rendering = remember { mutableStateOf(false) }
    val previewFailed = remember { mutableStateOf(false) }

    // Vista previa: re-renderiza cada vez que cambia la config (con debounce mientras la marca
    // de agua está activa). Si el render falla o queda en null, entra al estado de error sin
    // quedarse colgado en "generando".
    LaunchedEffect(bytes, enabled.value, text.value) {
        rendering.value = true
        previewFailed.value = false
        // Only typing in the enabled watermark text is debounced: each keystroke restarts this
        // effect, cancelling the pending delay, so only the last change after 200 ms gets
        // rendered.
        if (enabled.value) delay(200)   // debounce solo con la marca de agua activa
        // A blank text leaves the preview unmarked; for a PDF only the first page is rendered.
        val result = withContext(Dispatchers.IO) { shareWithWatermarkResult(isPdf, bytes, name, enabled, text) }
        previewBitmap.value = result.getOrNull()
        // A null render (an empty PDF page result) counts as a failure too, so the dialog shows
        // the error state instead of an empty preview.
        previewFailed.value = result.isFailure || result.getOrNull() == null
        rendering.value = false
    }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.62f).fillMaxHeight(0.85f), tonalElevation = 2.dp) {
            shareWithWatermarkDialogContent(
                hasMetadata,
                name,
                onDismiss,
                enabled,
                previewBitmap,
                rendering,
                previewFailed,
                isPdf,
                text,
                restrictCopying,
                openPasswordEnabled,
                openPassword,
                bytes,
                onShare,
            )
        }
    }
}
