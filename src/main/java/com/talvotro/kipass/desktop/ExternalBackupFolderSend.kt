/*
 * Serializes the database off the main thread, writes it to a folder on the IO dispatcher, and
 * reports the outcome through the caller's Compose state holders.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendFolderBackup(
    db: KdbxDatabase, dir: String, file: File, backupSending: MutableState<Boolean>, basePath: String?,
    backupSent: MutableState<Boolean>, backupSendError: MutableState<String?>,
) {
    val data = withContext(Dispatchers.Default) { db.serialize() }
    val r = withContext(Dispatchers.IO) { writeFolderBackup(dir, file, data) }
    // Cleared before either branch, so sending stops on success and failure alike.
    backupSending.value = false
    if (r.isSuccess) {
        AuditLog.record("exported", db.databaseName.ifEmpty { file.nameWithoutExtension }, method = tr("ext_backup_method_folder"))
        // basePath must be non-null here, or this throws after the write succeeded.
        backupSent.value = true; BackupReminder.markDone(basePath!!)
    }
    r.exceptionOrNull()?.let { backupSendError.value = it.message }
}
