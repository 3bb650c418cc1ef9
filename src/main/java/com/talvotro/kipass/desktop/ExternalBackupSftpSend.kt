/*
 * Serializes the database, uploads it over SFTP after confirming the host key, and on success
 * stores the connection as this base path's backup target and optionally as the default, updating
 * the caller's Compose state either way.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun CoroutineScope.sendSftpBackup(
    db: KdbxDatabase, conn: RemoteOrigin.Sftp, remoteFile: String, backupSending: MutableState<Boolean>, basePath: String?,
    sftpUseAsDefault: MutableState<Boolean>, file: File, backupSent: MutableState<Boolean>, backupSendError: MutableState<String?>,
) {
    val data = withContext(Dispatchers.Default) { db.serialize() }
    val r = runCatching {
        // The host key is confirmed (trust on first use) before the upload; fp is the accepted fingerprint
        SftpTofu.withConfirmation(conn.host, conn.port) { fp ->
            withContext(Dispatchers.IO) {
                SftpClient.push(
                    SftpClient.Config(conn.host, conn.port, conn.user, conn.pass.ifEmpty { null }, conn.keyPem, remoteFile, fp),
                    data,
                )
            }
        }
    }
    // Reset before branching, so sending stops on both success and failure.
    backupSending.value = false
    if (r.isSuccess) {
        // Saved under a key per base path; a null basePath yields the key "backup:null".
        RemoteStore.save("backup:$basePath", conn.toJson())
        if (sftpUseAsDefault.value) RemoteStore.save("backup:__default__", conn.toJson())
        AuditLog.record("exported", db.databaseName.ifEmpty { file.nameWithoutExtension }, method = tr("sftp_backup_title"))
        backupSent.value = true; BackupReminder.markDone(basePath!!)
    }
    r.exceptionOrNull()?.let {
        // An unknown host key gets a translated message instead of the exception's own text.
        backupSendError.value = if (it is SftpHostKeyUnknownException) tr("sftp_hostkey_not_trusted_error") else it.message
    }
}
