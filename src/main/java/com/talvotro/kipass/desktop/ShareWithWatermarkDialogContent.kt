package com.talvotro.kipass.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * The copy to share: watermarked with [text] when [enabled], for a PDF also copy-restricted and
 * password-protected when asked, and for a photo without its EXIF when [stripMetadata]. Null when
 * the copy cannot be made.
 */
internal fun shareOutput(
    isPdf: Boolean, bytes: ByteArray, name: String, enabled: Boolean, text: String,
    restrictCopying: Boolean, openPassword: String?, stripMetadata: Boolean,
): ByteArray? {
    // Off means no watermark at all. On with blank text still reaches the PDF conversion as that
    // blank text, but gives no watermark for a photo.
    val watermark = text.takeIf { enabled }
    // A PDF is finished by the conversion alone: stripMetadata never applies to it, and its null
    // is returned as is.
    if (isPdf) return ShareConvert.pdfToPdf(bytes, watermark, restrictCopying, openPassword)
    val marked = if (watermark.isNullOrBlank()) {
        bytes
    } else {
        // A watermark that cannot be drawn fails the whole share, so an unmarked copy is never
        // handed out in its place.
        AttachmentPreview.watermarkImage(bytes, name, watermark) ?: return null
    }
    // When stripping gives null, the watermarked copy is shared with its metadata still in it.
    return if (stripMetadata) stripMetadata("all", marked) ?: marked else marked
}

/**
 * The body of [ShareWithWatermarkDialog]: the watermark switch and text, the PDF protections, the
 * option to leave out a photo's metadata, the live preview, and Share, which hands the copy to
 * [onShare].
 */
@Composable
internal fun shareWithWatermarkDialogContent(
    hasMetadata: Boolean,
    name: String,
    onDismiss: () -> Unit,
    enabled: MutableState<Boolean>,
    previewBitmap: MutableState<ImageBitmap?>,
    rendering: MutableState<Boolean>,
    previewFailed: MutableState<Boolean>,
    isPdf: Boolean,
    text: MutableState<String>,
    restrictCopying: MutableState<Boolean>,
    openPasswordEnabled: MutableState<Boolean>,
    openPassword: MutableState<String>,
    bytes: ByteArray,
    onShare: (ByteArray) -> Unit,
) {
    // Leaving metadata out is the default; it only counts when the box is shown (hasMetadata).
    val strip = remember { mutableStateOf(true) }
    // Set when Share could not make the copy; nothing here clears it again.
    val failed = remember { mutableStateOf(false) }
    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            trf("share_title", name), style = MaterialTheme.typography.titleMedium, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(enabled.value, { enabled.value = it }, Modifier.testTag("watermark-enabled"))
            Text(tr("watermark_add"))
        }
        // Hiding the field keeps the typed text, so switching back on restores it.
        if (enabled.value) OutlinedTextField(
            text.value, { text.value = it }, Modifier.fillMaxWidth().testTag("watermark-text"),
            label = { Text(tr("watermark")) }, singleLine = true,
        )
        if (isPdf) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(restrictCopying.value, { restrictCopying.value = it })
                Text(tr("share_restrict_copying"))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(openPasswordEnabled.value, { openPasswordEnabled.value = it })
                Text(tr("share_open_password"))
            }
            if (openPasswordEnabled.value) OutlinedTextField(
                openPassword.value, { openPassword.value = it }, Modifier.fillMaxWidth(),
                label = { Text(tr("password")) }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
        }
        if (hasMetadata) Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(strip.value, { strip.value = it })
            Text(tr("share_strip_metadata"))
        }
        // The preview takes all the height the controls above and below leave.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val center = Modifier.align(Alignment.Center)
            val bmp = previewBitmap.value
            when {
                // Rendering wins over an old bitmap or an earlier failure, so a stale preview is
                // never shown while a new one is made.
                rendering.value -> CircularProgressIndicator(center)
                previewFailed.value || bmp == null -> {
                    Text(tr("share_preview_failed"), center, color = MaterialTheme.colorScheme.error)
                }
                else -> {
                    Image(bmp, name, Modifier.fillMaxSize().testTag("share-preview"), contentScale = ContentScale.Fit)
                }
            }
        }
        if (failed.value) Text(tr("share_convert_failed"), color = MaterialTheme.colorScheme.error)
        Row(Modifier.align(Alignment.End), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onDismiss) { Text(tr("cancel")) }
            // The copy is made on the click itself. The password goes only with its switch on, and
            // stripping only when the box was offered.
            Button(onClick = {
                val out = shareOutput(
                    isPdf, bytes, name, enabled.value, text.value, restrictCopying.value,
                    openPassword.value.takeIf { openPasswordEnabled.value }, hasMetadata && strip.value,
                )
                if (out != null) onShare(out) else failed.value = true
            }, Modifier.testTag("share-confirm")) { Text(tr("share_base")) }
        }
    }
}
