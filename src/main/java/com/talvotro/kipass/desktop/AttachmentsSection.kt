package com.talvotro.kipass.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxAttachment
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.addAttachment
import com.talvotro.kipass.kdbx.attachments
import com.talvotro.kipass.kdbx.removeAttachment
import java.io.File
import kotlinx.coroutines.launch

/** A byte count as the lists show it: "512 B", "3.4 KB", "1.2 MB". */
internal fun editorPreviewBytes(n: Int): String = when {
    n < 1024 -> trf("size_bytes", n)
    n < 1024 * 1024 -> trf("size_kb", "%.1f".format(n / 1024.0))
    else -> trf("size_mb", "%.1f".format(n / (1024.0 * 1024.0)))
}

/** Attaches [file] to [e] under its own name, made unique in the entry; returns that name. */
internal fun addAttachmentFile(db: KdbxDatabase, e: KdbxEntry, file: File): String {
    val name = AttachmentClipboard.uniqueAttachmentName(file.name, e)
    db.addAttachment(name, file.readBytes(), e)
    return name
}

/** Puts [bytes] in place of the attachment [old] of [e], under [newName] (its own name by default). */
internal fun replaceAttachment(db: KdbxDatabase, e: KdbxEntry, old: String, bytes: ByteArray, newName: String = old) {
    db.removeAttachment(old, e)
    db.addAttachment(if (newName == old) old else AttachmentClipboard.uniqueAttachmentName(newName, e), bytes, e)
}

/** The attachment dialog open in the section, with the attachment it works on. */
private enum class AttachmentDialog { OPEN, INFO, CONVERT, SHARE }

/**
 * The attachments of [e] in the entry pane: add from a file or paste from another entry; per file
 * open (preview and edit), save to a file, details and metadata, convert, clean up a scan, copy,
 * share with a watermark, drag out and remove. Every change to the entry goes through [onChanged].
 * The file to add and the file to save to come from [pickFile] and [pickSaveFile] (the system dialogs).
 */
@Composable
internal fun AttachmentsSection(
    db: KdbxDatabase,
    e: KdbxEntry,
    readOnly: Boolean,
    pickFile: (String) -> File? = ::chooseFile,
    pickSaveFile: (String, String) -> File? = ::chooseSaveFile,
    onChanged: () -> Unit,
) {
    var rev by remember(e) { mutableStateOf(0) }
    val list = remember(e, rev) { db.attachments(e) }
    var message by remember(e) { mutableStateOf<String?>(null) }
    var sharedFile by remember(e) { mutableStateOf<File?>(null) }
    var dialog by remember(e) { mutableStateOf<Pair<AttachmentDialog, KdbxAttachment>?>(null) }
    val cleaningScan = remember { mutableStateOf(false) }
    val scanCleanupFailed = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun changed(note: String? = null) { rev++; message = note; sharedFile = null; onChanged() }
    fun audit(kind: String, detail: String) = AuditLog.record(kind, db.databaseName, e.title, detail, e.uuid)

    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(tr("attachments"), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
            if (!readOnly) {
                TextButton(onClick = {
                    val name = AttachmentClipboard.paste(e, db)
                    if (name != null) changed() else message = tr("attachment_paste_nothing")
                }, Modifier.testTag("attachment-paste")) { Text(tr("attachment_paste")) }
                OutlinedButton(onClick = {
                    pickFile(tr("attachment_add"))?.let { f ->
                        runCatching { addAttachmentFile(db, e, f) }
                            .onSuccess { changed() }
                            .onFailure { message = it.message }
                    }
                }, Modifier.testTag("attachment-add")) { Text(tr("attachment_add")) }
            }
        }
        if (cleaningScan.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        for (a in list) Row(
            Modifier.fillMaxWidth()
                .attachmentDragOut(a.name, { a.data }, { audit(AuditLog.ATTACHMENT_EXPORTED, a.name) })
                .clickable { dialog = AttachmentDialog.OPEN to a; audit(AuditLog.ATTACHMENT_VIEWED, a.name) }
                .padding(vertical = 2.dp)
                .testTag("attachment:${a.name}"),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(MediaKindUI.icon(a.name), null, Modifier.size(20.dp), tint = MediaKindUI.tint(a.name))
            Text(a.name, Modifier.weight(1f).padding(start = 8.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(editorPreviewBytes(a.data.size), style = MaterialTheme.typography.labelSmall)
            Box {
                var menu by remember { mutableStateOf(false) }
                IconButton(onClick = { menu = true }, Modifier.testTag("attachment-menu:${a.name}")) {
                    Icon(Icons.Filled.MoreVert, tr("more"))
                }
                DropdownMenu(menu, { menu = false }) {
                    AttachmentMenuItem("attachment_open") {
                        menu = false; dialog = AttachmentDialog.OPEN to a; audit(AuditLog.ATTACHMENT_VIEWED, a.name)
                    }
                    AttachmentMenuItem("attachment_save_as") {
                        menu = false
                        pickSaveFile(tr("attachment_save_as"), a.name)?.let { f ->
                            message = runCatching { f.writeBytes(a.data) }
                                .onSuccess { audit(AuditLog.ATTACHMENT_EXPORTED, a.name) }
                                .fold({ trf("exported_to", f.path) }, { tr("export_failed") })
                        }
                    }
                    AttachmentMenuItem("attachment_info") { menu = false; dialog = AttachmentDialog.INFO to a }
                    if (!readOnly && AttachmentPreview.isImage(a.name)) {
                        AttachmentMenuItem("attachment_convert") {
                            menu = false; dialog = AttachmentDialog.CONVERT to a
                        }
                        AttachmentMenuItem("attachment_scan_cleanup") {
                            menu = false
                            cleaningScan.value = true
                            scope.launch {
                                scanAttachment(
                                    a.data, a.name, { replaceAttachment(db, e, a.name, it); changed() },
                                    cleaningScan, scanCleanupFailed,
                                )
                            }
                        }
                    }
                    AttachmentMenuItem("copy") {
                        menu = false
                        // A save renumbers the pool, so the reference is read again by name.
                        AttachmentClipboard.copy(db.attachments(e).firstOrNull { it.name == a.name } ?: a, e)
                        message = tr("attachment_copied")
                    }
                    if (AttachmentPreview.isPdf(a.name) || AttachmentPreview.isImage(a.name)) {
                        AttachmentMenuItem("attachment_share") { menu = false; dialog = AttachmentDialog.SHARE to a }
                    }
                    if (!readOnly) AttachmentMenuItem("remove") {
                        menu = false; db.removeAttachment(a.name, e); changed()
                    }
                }
            }
        }
        message?.let { Text(it, Modifier.testTag("attachment-message"), style = MaterialTheme.typography.bodySmall) }
        sharedFile?.let { f ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(trf("attachment_shared", f.name), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                TextButton(onClick = { ShareUtil.reveal(f) }) { Text(tr("show_in_folder")) }
            }
        }
    }

    val (kind, a) = dialog ?: (null to null)
    val close = { dialog = null }
    if (a != null) when (kind) {
        AttachmentDialog.OPEN ->
            if (readOnly) AttachmentPreviewDialog(a.name, a.data, close)
            else EditableAttachmentDialog(a.name, a.data, close) { bytes ->
                replaceAttachment(db, e, a.name, bytes); close(); changed()
            }
        AttachmentDialog.INFO -> MediaFileInfoSheet(a.name, a.data, readOnly, close) { bytes ->
            replaceAttachment(db, e, a.name, bytes); close(); changed()
        }
        AttachmentDialog.CONVERT -> ImageConversionOptionsDialog(a.name, a.data, close) { newName, bytes ->
            replaceAttachment(db, e, a.name, bytes, newName); close(); changed()
            if (newName != a.name) audit(AuditLog.ATTACHMENT_RENAMED, "${a.name} \u2192 $newName")
        }
        AttachmentDialog.SHARE -> ShareWithWatermarkDialog(a.name, a.data, close) { bytes ->
            close()
            val f = runCatching { ShareUtil.tempFileFor(a.name, bytes) }.getOrNull()
            if (f != null && ShareUtil.copyToClipboard(f)) {
                message = null; sharedFile = f
                audit(AuditLog.ATTACHMENT_EXPORTED, a.name)
            } else message = tr("share_failed")
        }
        null -> {}
    }
    if (scanCleanupFailed.value) AlertDialog(
        onDismissRequest = { scanCleanupFailed.value = false },
        text = { Text(tr("scan_cleanup_failed")) },
        confirmButton = { ScanCleanupRetryButton(scanCleanupFailed) },
    )
}

/** One action of an attachment's menu, tagged with its string key. */
@Composable
private fun AttachmentMenuItem(key: String, onClick: () -> Unit) =
    DropdownMenuItem(text = { Text(tr(key)) }, onClick = onClick, modifier = Modifier.testTag(key))
