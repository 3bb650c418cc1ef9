/*
 * Serializes the database on the default dispatcher, then on the IO dispatcher writes it into a
 * local folder under a timestamped copy of the file's name and restricts the copy to its owner.
 * Failures raised inside runCatching become the error-state message. On success it logs an export,
 * sets the sent flag and marks the backup reminder done.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendFolderBackup(
    db: KdbxDatabase,
    dir: String,
    file: File,
    backupSending: MutableState<Boolean>,
    basePath: String?,
    backupSent: MutableState<Boolean>,
    backupSendError: MutableState<String?>
) {
    val bytes = withContext(Dispatchers.Default) { db.serialize() }
    val result = withContext(Dispatchers.IO) {
        runCatching {
            val destDir = File(dir)
            // A missing or non-directory destination fails the write with a translated message
            // instead of creating the folder.
            if (!destDir.isDirectory) {
                throw IOException(tr("ext_backup_folder_missing"))
            }
            val out = File(destDir, BackupDestinationStore.timestampedName(file.name))
            out.writeBytes(bytes)
            restrictToOwner(out)
        }
    }
    // Cleared before branching so the sending flag also drops when the write fails.
    backupSending.value = false
    if (result.isSuccess) {
        AuditLog.record(
            "exported",
            db.databaseName.ifEmpty { file.nameWithoutExtension },
            method = tr("ext_backup_method_folder")
        )
        backupSent.value = true
        BackupReminder.markDone(basePath!!)
    }
    result.exceptionOrNull()?.let { backupSendError.value = it.message }
}
