package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The details of an attachment: its size, an image's pixel size, a PDF's page count, and the
 * metadata it carries (a JPEG's EXIF with the camera and GPS location, a PDF's document
 * information, an Office file's document properties). A JPEG's location, or all its EXIF, can be
 * removed: [onStripped] gets the bytes without it.
 */
@Composable
internal fun MediaFileInfoSheet(
    name: String,
    bytes: ByteArray,
    readOnly: Boolean,
    onDismiss: () -> Unit,
    onStripped: (ByteArray) -> Unit,
) {
    // A JPEG whose EXIF cannot be read gets null, so it shows no EXIF rows and no strip buttons.
    val exif = remember(bytes) {
        if (AttachmentPreview.isJpeg(name)) runCatching { JpegExif.read(bytes) }.getOrNull() else null
    }
    val pdf = remember(bytes) { if (AttachmentPreview.isPdf(name)) PdfMetadata.read(bytes) else null }
    val office = remember(bytes) { if (AttachmentPreview.isOoxml(name)) OoxmlMetadata.read(bytes) else null }
    // Starts at 0 and only a PDF updates it; the page row appears only for a count above 0.
    val pageCount by produceState(0, bytes) { if (AttachmentPreview.isPdf(name)) value = countPdfPages(bytes) }
    val dimensions = remember { mutableStateOf<String?>(null) }
    // Rerun when the bytes change; the pixel size row appears once updateImageSizeDetail fills
    // dimensions.
    LaunchedEffect(bytes) {
        if (AttachmentPreview.isImage(name)) updateImageSizeDetail(AttachmentPreview.decodeImage(bytes), dimensions)
    }

    // Each row is a label and a value; absent fields add no row, so the order below is the display
    // order.
    val rows = buildList {
        add(tr("metadata_size") to editorPreviewBytes(bytes.size))
        dimensions.value?.let { add(tr("metadata_dimensions") to it) }
        if (pageCount > 0) add(tr("metadata_pages") to pageCount.toString())
        // Make and model are joined with a space; the row is left out when both are missing.
        exif?.let { m ->
            listOfNotNull(m.cameraMake, m.cameraModel).joinToString(" ").ifEmpty { null }
                ?.let { add(tr("metadata_camera") to it) }
            m.lensModel?.let { add(tr("metadata_lens") to it) }
            m.dateTaken?.let { add(tr("metadata_date_taken") to it) }
            // The %.1f formats use the default locale, so the decimal separator can be a comma;
            // e.g. an aperture of 1.8 shows "f/1.8".
            m.focalLengthMm?.let { add(tr("metadata_focal_length") to trf("metadata_mm", "%.1f".format(it))) }
            m.aperture?.let { add(tr("metadata_aperture") to "f/%.1f".format(it)) }
            m.exposureTime?.let {
                // Exposure is shown as a fraction, e.g. 1/250 seconds.
                add(tr("metadata_exposure") to trf("metadata_seconds", "${it.numerator}/${it.denominator}"))
            }
            m.iso?.let { add(tr("metadata_iso") to it.toString()) }
            if (m.hasGps) add(tr("metadata_location") to "%.6f, %.6f".format(m.gpsLatitude, m.gpsLongitude))
            m.gpsAltitude?.let { add(tr("metadata_altitude") to trf("metadata_meters", "%.1f".format(it))) }
        }
        pdf?.let { m ->
            m.title?.let { add(tr("title") to it) }
            m.author?.let { add(tr("metadata_author") to it) }
            m.subject?.let { add(tr("metadata_subject") to it) }
            m.creator?.let { add(tr("metadata_creator") to it) }
            m.creationDate?.let { add(tr("metadata_created") to it) }
        }
        office?.let { m ->
            m.title?.let { add(tr("title") to it) }
            m.creator?.let { add(tr("metadata_author") to it) }
            m.subject?.let { add(tr("metadata_subject") to it) }
            m.lastModifiedBy?.let { add(tr("metadata_last_modified_by") to it) }
            m.created?.let { add(tr("metadata_created") to it) }
            m.modified?.let { add(tr("metadata_modified") to it) }
        }
    }
    // Any readable EXIF counts as metadata, but a PDF or Office file only with details. Size,
    // pixel size and page rows never count.
    val hasMetadata = exif != null || pdf?.hasDetails == true || office?.hasDetails == true

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(name) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()).testTag("media-info"),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                for ((label, value) in rows) Row {
                    Text(
                        label, Modifier.width(140.dp).padding(end = 8.dp), style = MaterialTheme.typography.labelMedium,
                    )
                    Text(value, style = MaterialTheme.typography.bodyMedium)
                }
                if (!hasMetadata) Text(tr("metadata_none"), style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(tr("close")) } },
        dismissButton = {
            if (!readOnly && exif != null) Row {
                // Strip buttons appear only when editing is allowed and EXIF was read; the
                // location button only when it has GPS. A null strip result changes nothing.
                if (exif.hasGps) TextButton(
                    onClick = { stripMetadata("gps", bytes)?.let(onStripped) },
                    Modifier.testTag("strip-gps"),
                ) {
                    Text(tr("metadata_strip_gps"))
                }
                TextButton(onClick = { stripMetadata("all", bytes)?.let(onStripped) }, Modifier.testTag("strip-all")) {
                    Text(tr("metadata_strip_all"))
                }
            }
        },
    )
}
