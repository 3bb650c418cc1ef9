package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Converts an image attachment to PNG (8 or 16 bits per channel, with or without transparency) or
 * JPEG (at a quality), optionally scaled down. [onConverted] gets the new name, with the format's
 * extension, and the bytes; an image that cannot be converted shows an error.
 */
@Composable
internal fun ImageConversionOptionsDialog(
    name: String,
    bytes: ByteArray,
    onDismiss: () -> Unit,
    onConverted: (String, ByteArray) -> Unit,
) {
    // A JPEG defaults to PNG and any other image to JPEG, so the default choice always changes the
    // format.
    val format = remember { mutableStateOf(if (AttachmentPreview.isJpeg(name)) "png" else "jpeg") }
    val includeAlpha = remember { mutableStateOf(true) }
    val bitsPerChannel = remember { mutableStateOf(8) }
    val quality = remember { mutableStateOf(0.9f) }
    // Null keeps the original size; otherwise it is the largest side allowed, in pixels.
    val maxDim = remember { mutableStateOf<Int?>(null) }
    val converting = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    // Computed once per byte array. Without alpha the checkbox shows unchecked and is disabled,
    // but includeAlpha keeps its value and is still passed to the conversion.
    val hasAlpha = remember(bytes) { AttachmentPreview.hasAlpha(bytes) }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = { if (!converting.value) onDismiss() },
        title = { Text(tr("convert_image")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row { choice(format, "png", tr("convert_png")); choice(format, "jpeg", tr("convert_jpeg")) }
                if (format.value == "png") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(includeAlpha.value && hasAlpha, { includeAlpha.value = it }, enabled = hasAlpha)
                        Text(tr("convert_alpha"))
                    }
                    Row { for (b in listOf(8, 16)) choice(bitsPerChannel, b, trf("convert_bits", b)) }
                } else {
                    Text(trf("convert_quality", "${(quality.value * 100).roundToInt()}%"))
                    // Quality runs from 0.05 to 1 and is shown as a percentage, e.g. 0.9 shows as
                    // "90%".
                    Slider(quality.value, { quality.value = it }, Modifier.fillMaxWidth(), valueRange = 0.05f..1f)
                }
                Text(tr("convert_size"), style = MaterialTheme.typography.labelLarge)
                choice(maxDim, null, tr("convert_size_original"))
                for (d in listOf(2048, 1024, 512)) choice(maxDim, d, trf("convert_size_max", d))
                if (converting.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                if (failed.value) Text(tr("convert_failed"), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(enabled = !converting.value, modifier = Modifier.testTag("convert-confirm"), onClick = {
                converting.value = true
                failed.value = false
                val newName = ShareConvert.baseName(name) + if (format.value == "jpeg") ".jpg" else ".png"
                scope.launch {
                    // done is set only by the success callback, so a conversion that returns
                    // without producing bytes shows the error. converting is handed to
                    // convertAttachment; this dialog never sets it back to false itself.
                    var done = false
                    convertAttachment(
                        bytes, format.value, includeAlpha.value, bitsPerChannel.value, quality.value, maxDim.value,
                        { done = true; onConverted(newName, it) }, converting,
                    )
                    if (!done) failed.value = true
                }
            }) { Text(tr("convert")) }
        },
        dismissButton = { TextButton(onClick = onDismiss, enabled = !converting.value) { Text(tr("cancel")) } },
    )
}

/** A radio button that sets [state] to [value], with its label. */
@Composable
private fun <T> choice(state: MutableState<T>, value: T, label: String) =
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The test tag is built from the translated label, so it changes with the language.
        RadioButton(state.value == value, { state.value = value }, Modifier.testTag("convert:$label"))
        Text(label)
    }
