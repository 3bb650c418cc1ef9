package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.DatabaseExport
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeChange
import com.talvotro.kipass.kdbx.MergeDiff
import com.talvotro.kipass.kdbx.MergeSummary
import com.talvotro.kipass.kdbx.VaultImport
import com.talvotro.kipass.kdbx.incomingPasskeyCount
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Writes the open base's entries as CSV to [file], readable by its owner only. */
internal fun exportCsv(db: KdbxDatabase, file: File) {
    file.writeText(DatabaseExport.csv(db.rootGroup), Charsets.UTF_8)
    restrictToOwner(file)
}

/** A file picked with the system save dialog; null when cancelled. */
internal fun chooseSaveFile(title: String, name: String): File? {
    val dialog = FileDialog(null as Frame?, title, FileDialog.SAVE)
    dialog.file = name
    dialog.isVisible = true
    return dialog.file?.let { File(dialog.directory, it) }
}

/** A File menu job on another file: its kind ("compare", "merge" or an import format) and bytes. */
private class SourceJob(val kind: String, val file: File, val bytes: ByteArray)

/**
 * The File menu's jobs on the open [vault]: import into it (entries or custom icons), compare,
 * merge, export, share and print. Each answers its [TrayBridge] callback and shows its outcome in
 * a pane; [onChanged] tells the window that the base changed on screen and on disk.
 */
@Composable
internal fun FileJobs(vault: Vault, isFocused: Boolean, onChanged: () -> Unit) {
    var job by remember(vault) { mutableStateOf<SourceJob?>(null) }
    var notice by remember(vault) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    fun pick(kind: String) {
        chooseFile(
            tr(if (kind == "compare") "compare_base" else if (kind == "merge") "merge_base" else "import_into_base"),
        )
            ?.let { job = SourceJob(kind, it, it.readBytes()) }
    }
    fun export(csv: Boolean) {
        val target = chooseSaveFile(
            tr(if (csv) "export_csv" else "export_kdbx"),
            vault.file.nameWithoutExtension + if (csv) ".csv" else "-copy.kdbx",
        ) ?: return
        scope.launch {
            val ok = withContext(Dispatchers.IO) { exportOk(csv, vault, target) }
            notice = if (ok) trf("exported_to", target.path) else tr("export_failed")
        }
    }
    if (isFocused) SideEffect {
        TrayBridge.onImportForeign = { pick(it) }
        TrayBridge.onCompare = { pick("compare") }
        TrayBridge.onMerge = { pick("merge") }
        TrayBridge.onExportCsv = { export(true) }
        TrayBridge.onExportKdbx = { export(false) }
        TrayBridge.onImportIcons = {
            chooseFile(tr("import_icons"))?.let { file ->
                scope.launch {
                    notice = withContext(Dispatchers.IO) {
                        runCatching { importIcons(vault, file).also { vault.saveResult().getOrThrow() } }
                    }
                        .fold({ trf("icons_imported", it) }, { it.message ?: it.javaClass.simpleName })
                    onChanged()
                }
            }
        }
        TrayBridge.onShare = {
            notice = tr(if (ShareUtil.copyToClipboard(vault.file)) "share_copied" else "share_failed")
        }
    }
    LaunchedEffect(TrayBridge.printRequested, isFocused) {
        if (!TrayBridge.printRequested || !isFocused) return@LaunchedEffect
        TrayBridge.printRequested = false
        PrintUtil.printHtml(
            vault.file.name,
            PrintUtil.databaseHtml(vault.db, vault.file.name, tr("username"), tr("password"), tr("notes")),
        ) { AuditLog.record(AuditLog.PRINTED, vault.auditName) }
    }
    job?.let { j -> Pane(j.file.name, { job = null }) { SourceJobScreen(vault, j, onChanged) } }
    notice?.let { Pane(vault.displayName, { notice = null }) { Text(it, Modifier.testTag("notice")) } }
}

/**
 * One job on another file: the file's password when it needs one, then the import, the merge or
 * the comparison, whose differences can then be merged.
 */
@Composable
private fun SourceJobScreen(vault: Vault, job: SourceJob, onChanged: () -> Unit) {
    val isKdbx = job.kind == "compare" || job.kind == "merge"
    var password by remember { mutableStateOf("") }
    var outcome by remember { mutableStateOf<String?>(null) }
    var diff by remember { mutableStateOf<Pair<MergeDiff, KdbxDatabase>?>(null) }
    var applyPasskeys by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun done(text: String) {
        // The jobs write the file themselves: it now holds what is in memory.
        vault.loadedFileHash = runCatching { vault.file.readBytes().sha256() }.getOrNull()
        outcome = text
        diff = null
        onChanged()
    }
    fun summary(s: MergeSummary) = trf("merge_done", s.added, s.updated, s.addedGroups, s.deleted)
    fun run() {
        busy = true
        outcome = null
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    when (job.kind) {
                        "compare" -> diff = compareDatabase(job.file, password, vault).getOrThrow()
                        "merge" -> {
                            val other = loadImportSource(job.file, password)
                            done(summary(mergeAndSave(vault, other, applyPasskeys)))
                        }
                        else -> {
                            val added = runForeignIntoOpenResult(vault, job.kind, job.bytes, password).getOrThrow()
                            done(trf("imported_count", added))
                        }
                    }
                }.onFailure { outcome = it.message ?: it.javaClass.simpleName }
            }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (isKdbx || VaultImport.needsPassword(job.bytes)) OutlinedTextField(
            password, { password = it }, Modifier.fillMaxWidth().testTag("source-password"),
            label = { Text(tr("import_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Button(onClick = { run() }, enabled = !busy, modifier = Modifier.testTag("run")) {
            Text(tr(if (job.kind == "compare") "compare_base" else if (isKdbx) "merge_base" else "import_into_base"))
        }
        diff?.let { (d, other) ->
            if (d.isEmpty) Text(tr("compare_same"))
            for (c in MergeChange.entries) for (item in d.of(c)) {
                Text("${tr("change_" + c.name.lowercase())}: ${item.title}", Modifier.testTag("diff"))
            }
            if (vault.db.incomingPasskeyCount(other) > 0) Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(applyPasskeys, { applyPasskeys = it })
                Text(tr("merge_passkeys"))
            }
            if (!vault.readOnly && !d.isEmpty) Button(onClick = {
                scope.launch {
                    runCatching { withContext(Dispatchers.IO) { mergeAndSave(vault, other, applyPasskeys) } }
                        .onSuccess { done(summary(it)) }
                        .onFailure { outcome = it.message }
                }
            }, modifier = Modifier.testTag("merge")) { Text(tr("merge_base")) }
        }
        outcome?.let { Text(it, Modifier.testTag("outcome"), style = MaterialTheme.typography.bodyMedium) }
    }
}
