/*
 * Shows an entry's custom icon bitmap, or falls back to its built-in KeePass glyph. Before
 * decoding, the custom bytes go through ImageSafety's header pixel check. The decoded result is
 * remembered per entry and custom icon UUID.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.loadImageBitmap
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxEntry
import java.io.ByteArrayInputStream

/** Renders an entry's custom icon when it has one that decodes, otherwise its
 *  built-in KeePass icon as a glyph in [tint]. */
@Composable
fun EntryIcon(
    entry: KdbxEntry,
    size: Dp = 22.dp,
    tint: Color = MaterialTheme.colorScheme.primary,
) {
    // Keyed on both UUIDs, so decoding reruns only when either one changes, not on every
    // recomposition.
    val bitmap = remember(entry.uuid, entry.customIconUuid) {
        entry.customIconData?.let { bytes ->
            val px = ImageSafety.declaredPixels(bytes)
            // A null count means no reader recognised the header. A declared 10000×10000 image
            // gives 100,000,000 pixels, which exceeds the 50,000,000 ceiling and is skipped.
            if (px == null || px > ImageSafety.MAX_PIXELS) {
                null
            } else {
                // Decode exceptions become null, so a corrupt image falls through to the glyph.
                runCatching { loadImageBitmap(ByteArrayInputStream(bytes)) }.getOrNull()
            }
        }
    }
    if (bitmap != null) {
        Image(bitmap, null, Modifier.size(size).clip(RoundedCornerShape(4.dp)))
    } else {
        // Also reached when the entry has no custom icon data at all.
        Icon(KeePassIcons.icon(entry.iconId), null, Modifier.size(size), tint = tint)
    }
}
