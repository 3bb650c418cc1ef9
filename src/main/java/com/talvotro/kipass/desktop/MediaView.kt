package com.talvotro.kipass.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PermMedia
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MediaItem
import com.talvotro.kipass.kdbx.binaryData
import com.talvotro.kipass.kdbx.deleteMedia
import com.talvotro.kipass.kdbx.mediaInventory
import com.talvotro.kipass.kdbx.referencedBinaryRefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Adds [item] to the selected pool refs, or takes it out when it [isSel]ected. */
internal fun toggleMediaSelection(isSel: Boolean, selected: SnapshotStateList<Int>, item: MediaItem) {
    // Selection is kept as pool refs, not items.
    if (isSel) selected.remove(item.ref) else selected.add(item.ref)
}

/** The "Media" row of the group column: it shows the media view. */
@Composable
internal fun MediaViewRow(db: KdbxDatabase, rev: Int, view: String, onView: (String) -> Unit) {
    // Recomputed when rev changes, as the referenced refs shift with edits.
    val count = remember(db, rev) { db.referencedBinaryRefs().size }
    GroupRow(tr("media"), 0, view == "media", Icons.Filled.PermMedia, count) { onView("media") }
}

/**
 * Every file attached in the base, once per content, with a thumbnail for images and PDFs, its
 * size and the entries that hold it. A click previews the file; in selection mode the chosen
 * files can be deleted from every entry that holds them. [rev] changes when the base does.
 */
@Composable
internal fun MediaView(db: KdbxDatabase, readOnly: Boolean, rev: Int, onChanged: () -> Unit) {
    // Bumped after a delete made here, so the list reloads even before the caller's rev changes.
    var localRev by remember(db) { mutableStateOf(0) }
    // Orphaned pool entries are left out of the list.
    val items = remember(db, rev, localRev) { db.mediaInventory().filterNot { it.isOrphan } }
    // Keyed by content hash and kept for the whole base, so a file keeps its thumbnail across
    // revisions and identical content is decoded once.
    val thumbs = remember(db) { mutableStateMapOf<String, ImageBitmap>() }
    val multi = remember { mutableStateOf(false) }
    // Pool refs change when the base is saved, so a selection lasts as long as its list.
    val selected = remember(items) { mutableStateListOf<Int>() }
    var preview by remember { mutableStateOf<Pair<String, ByteArray>?>(null) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Only items without a thumbnail are loaded, off the UI thread.
    LaunchedEffect(items) {
        val need = items.filter { it.sha256 !in thumbs }
        withContext(Dispatchers.IO) { loadMissingThumbnails(need, db, thumbs) }
    }

    Column(Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                trf("media_count", items.size),
                Modifier.weight(1f).padding(12.dp),
                style = MaterialTheme.typography.titleMedium,
            )
            // Delete appears only in selection mode with at least one file chosen.
            if (multi.value && selected.isNotEmpty()) {
                TextButton(onClick = { confirmDelete = true }, Modifier.testTag("media-delete")) { Text(tr("delete")) }
            }
            // Hidden for a read-only base; entering or leaving selection mode clears the
            // selection.
            if (!readOnly) TextButton(
                onClick = { multi.value = !multi.value; selected.clear() },
                Modifier.testTag("media-select"),
            ) {
                Text(tr(if (multi.value) "cancel" else "select"))
            }
        }
        HorizontalDivider()
        if (items.isEmpty()) {
            Text(tr("media_empty"), Modifier.padding(12.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyColumn(Modifier.fillMaxSize().testTag("media-list")) {
            // Rows are keyed by pool ref; LazyColumn requires these keys to be unique within
            // items.
            items(items.size, key = { items[it].ref }) { i ->
                val m = items[i]
                val isSel = m.ref in selected
                Row(
                    Modifier.fillMaxWidth()
                        .clickable(
                            onClick = mediaItemPickAction(
                                multi.value,
                                { p -> db.binaryData(p.ref)?.let { preview = p.effectiveName to it } },
                                m,
                                isSel,
                                selected,
                            ),
                        )
                        .padding(horizontal = 12.dp, vertical = 6.dp)
                        .testTag("media:${m.effectiveName}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // In selection mode the checkbox and a row click both toggle the same ref.
                    if (multi.value) Checkbox(isSel, mediaItemSelectToggle(isSel, selected, m))
                    val thumb = thumbs[m.sha256]
                    if (thumb != null) Image(
                        thumb, null, Modifier.size(48.dp).testTag("thumb:${m.effectiveName}"),
                        contentScale = ContentScale.Crop,
                    )
                    else Icon(
                        MediaKindUI.icon(m.effectiveName), null, Modifier.size(48.dp),
                        tint = MediaKindUI.tint(m.effectiveName),
                    )
                    Column(Modifier.weight(1f).padding(start = 12.dp)) {
                        Text(m.effectiveName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // The size, then each holding entry as "title (group path)", e.g. "size ·
                        // Bank (Root/Finance)"; an empty title reads as untitled.
                        Text(
                            (
                                listOf(editorPreviewBytes(m.byteCount)) +
                                    m.references.map { "${it.title.ifEmpty { tr("untitled") }} (${it.groupPath})" }
                                ).joinToString(" · "),
                            style = MaterialTheme.typography.bodySmall, maxLines = 2, overflow = TextOverflow.Ellipsis,
                        )
                    }
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
            }
        }
    }

    preview?.let { (name, bytes) -> AttachmentPreviewDialog(name, bytes) { preview = null } }
    // Matching by identity (===) finds the same array in db.binaries; one no longer present gives
    // -1 and is skipped. localRev then reloads the list before onChanged runs.
    if (confirmDelete) AlertDialog(
        onDismissRequest = { confirmDelete = false },
        text = { Text(trf("media_delete_confirm", selected.size)) },
        confirmButton = {
            TextButton(onClick = {
                // Each deletion renumbers the pool, so the files are found again by their bytes.
                val doomed = selected.mapNotNull { db.binaryData(it) }
                for (b in doomed) db.binaries.indexOfFirst { it === b }.takeIf { it >= 0 }?.let { db.deleteMedia(it) }
                selected.clear(); multi.value = false; confirmDelete = false
                localRev++
                onChanged()
            }, Modifier.testTag("media-delete-confirm")) { Text(tr("delete")) }
        },
        dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text(tr("cancel")) } },
    )
}
