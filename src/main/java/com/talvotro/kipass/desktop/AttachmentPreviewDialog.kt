package com.talvotro.kipass.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlin.math.roundToInt

/**
 * A read-only view of an attachment: an image with its size, the pages of a PDF, the start of a
 * text file, or a HEIC photo converted where the system can (macOS). A file that cannot be read
 * says so. The dialog moves with a drag on its title row.
 */
@Composable
fun AttachmentPreviewDialog(name: String, bytes: ByteArray, onDismiss: () -> Unit) {
    val offset = remember { mutableStateOf(Offset.Zero) }
    val detail = remember { mutableStateOf<String?>(null) }
    val pages = remember { mutableStateOf<List<ImageBitmap>>(emptyList()) }
    val loading = remember { mutableStateOf(AttachmentPreview.isPdf(name) || AttachmentPreview.isHeic(name)) }
    val converting = remember { mutableStateOf(if (AttachmentPreview.isHeic(name)) "png" else null) }
    val converted = remember { mutableStateOf<ByteArray?>(null) }
    val convertFailed = remember { mutableStateOf(false) }
    LaunchedEffect(bytes) {
        if (AttachmentPreview.isPdf(name)) loadPreviewPages(bytes, detail, pages)
        if (AttachmentPreview.isHeic(name)) convertImagePreview(converting, bytes, converted, convertFailed)
        loading.value = false
    }
    val image = remember(bytes, converted.value) {
        (converted.value ?: bytes.takeIf { AttachmentPreview.isImage(name) })?.let { AttachmentPreview.decodeImage(it) }
    }
    LaunchedEffect(image) { updateImageSizeDetail(image, detail) }

    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            Modifier.offset { IntOffset(offset.value.x.roundToInt(), offset.value.y.roundToInt()) }
                .fillMaxWidth(0.8f).fillMaxHeight(0.85f).testTag("attachment-preview"),
            tonalElevation = 2.dp,
        ) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(
                    Modifier.pointerInput(Unit, DragOffsetHandler(offset)),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        name, Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    detail.value?.let {
                        Text(it, Modifier.testTag("preview-detail"), style = MaterialTheme.typography.labelMedium)
                    }
                    IconButton(onClick = onDismiss) { Icon(Icons.Filled.Close, tr("close")) }
                }
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    val center = Modifier.align(Alignment.Center)
                    when {
                        image != null -> Image(image, name, Modifier.fillMaxSize(), contentScale = ContentScale.Fit)
                        loading.value -> CircularProgressIndicator(center)
                        pages.value.isNotEmpty() -> LazyColumn(
                            Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            items(pages.value.size) { i ->
                                Image(
                                    pages.value[i], null, Modifier.fillParentMaxHeight().fillMaxWidth(),
                                    contentScale = ContentScale.Fit,
                                )
                            }
                        }
                        AttachmentPreview.isText(name) -> Text(
                            String(bytes, Charsets.UTF_8).take(200_000),
                            Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                            fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall,
                        )
                        AttachmentPreview.isImage(name) || AttachmentPreview.isPdf(name) ||
                            AttachmentPreview.isHeic(name) -> Text(
                            tr("preview_unreadable"), center.testTag("preview-error"),
                            color = MaterialTheme.colorScheme.error,
                        )
                        else -> Text(tr("preview_unavailable"), center)
                    }
                }
            }
        }
    }
}
