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

/**
 * Renders an entry's icon: the vault's custom icon image when present, otherwise the built-in
 * vector for the entry's icon id.
 */
@Composable
fun EntryIcon(entry: KdbxEntry, size: Dp = 22.dp, tint: Color = androidx.compose.material3.MaterialTheme.colorScheme.primary) {
    // Decode the custom icon image once, keyed on the entry's UUID + icon UUID so a changed image
    // re-decodes; null when the entry has no custom icon or the image can't be decoded.
    val customIcon = remember(entry.uuid, entry.customIconUuid) {
        // A decode failure is swallowed so a corrupt or unsupported image falls back to the
        // built-in vector instead of failing composition.
        entry.customIconData?.let { data ->
            runCatching { androidx.compose.ui.res.loadImageBitmap(ByteArrayInputStream(data)) }.getOrNull()
        }
    }
    // The custom image is drawn untinted; only the built-in vector takes the tint colour.
    if (customIcon != null) {
        // The custom bitmap is clipped to 4dp rounded corners.
        Image(customIcon, contentDescription = null, modifier = Modifier.size(size).clip(RoundedCornerShape(4.dp)))
    } else {
        // The icon id picks the fallback vector, so entries with a custom icon still need a valid
        // id here.
        Icon(KeePassIcons.icon(entry.iconId), null, modifier = Modifier.size(size), tint = tint)
    }
}
