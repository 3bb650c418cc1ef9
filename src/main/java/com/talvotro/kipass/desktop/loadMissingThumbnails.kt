/*
 * Fills thumbs with preview images for the given media items, keyed by each item's sha256. Each
 * item's data is read from the database and rendered into a thumbnail, and a failure at either
 * step skips only that item. Map writes are done on the Main dispatcher.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.graphics.ImageBitmap
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MediaItem
import com.talvotro.kipass.kdbx.binaryData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadMissingThumbnails(
    need: List<MediaItem>,
    db: KdbxDatabase,
    thumbs: SnapshotStateMap<String, ImageBitmap>,
) = need.forEach { m ->
    val data = runCatching { db.binaryData(m.ref) }.getOrNull() ?: return@forEach
    val bmp = runCatching { AttachmentPreview.thumbnail(m.displayName, data) }.getOrNull()
        ?: return@forEach
    withContext(Dispatchers.Main) { thumbs[m.sha256] = bmp }
}
