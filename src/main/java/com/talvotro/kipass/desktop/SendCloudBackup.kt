/*
 * Serializes the database off the main thread, then uploads the bytes on the IO dispatcher through
 * a cloud provider built from the kind and account. On success it stores that provider and folder
 * for the base path and logs an export naming the provider. It then sets the sent flag and marks
 * the reminder done. Failures raised inside runCatching set the error-state message.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun sendCloudBackup(
    db: KdbxDatabase,
    kind: CloudKind,
    account: String,
    folder: String,
    name: String,
    backupSending: MutableState<Boolean>,
    basePath: String?,
    file: File,
    backupSent: MutableState<Boolean>,
    backupSendError: MutableState<String?>
) {
    val bytes = withContext(Dispatchers.Default) { db.serialize() }
    val result = withContext(Dispatchers.IO) {
        runCatching {
            // A null provider is reported as a NOT_SIGNED_IN CloudException, which runCatching
            // catches like any upload failure.
            val provider = CloudProviderFactory.make(kind, account)
                ?: throw CloudException(CloudException.Kind.NOT_SIGNED_IN, kind.displayName)
            provider.createFile(bytes, folder, name)
        }
    }
    backupSending.value = false
    if (result.isSuccess) {
        BackupDestinationStore.setCloudProvider(basePath!!, kind)
        BackupDestinationStore.setCloudFolder(basePath, folder)
        AuditLog.record(
            "exported",
            db.databaseName.ifEmpty { file.nameWithoutExtension },
            method = "${tr("ext_backup_method_cloud")} (${kind.displayName})"
        )
        backupSent.value = true
        BackupReminder.markDone(basePath)
    }
    result.exceptionOrNull()?.let { backupSendError.value = it.message }
}
