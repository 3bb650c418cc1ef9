/*
 * Serializes on the default dispatcher, uploads on the IO dispatcher, then turns the outcome into
 * Compose state. Only the upload sits inside runCatching, so a serialization exception propagates
 * to the caller.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Uploads the open database to a WebDAV server; on success saves the credentials and records the export, on failure sets `backupSendError`. */
internal suspend fun runWebDavBackup(
    db: KdbxDatabase, fullUrl: String, creds: WebDavBackupCredentials,
    backupSending: MutableState<Boolean>,
    basePath: String?, webdavUseAsDefault: MutableState<Boolean>,
    file: File,
    backupSent: MutableState<Boolean>, backupSendError: MutableState<String?>,
) {
    val data = withContext(Dispatchers.Default) { db.serialize() }
    val result = withContext(Dispatchers.IO) {
        runCatching { webDavPut(fullUrl, creds.username, creds.password, data) }
    }
    // Reset before branching so the sending flag clears on both success and failure.
    backupSending.value = false
    if (result.isSuccess) {
        // Credentials are keyed by base path, so each path recalls its own login.
        WebDavBackupStore.save(creds, "backupWebdav:" + basePath)
        if (webdavUseAsDefault.value) WebDavBackupStore.save(creds, "backupWebdav:__default__")
        val dbName = db.databaseName.ifEmpty { file.nameWithoutExtension }
        AuditLog.record("exported", dbName, method = tr("ext_backup_method_webdav"))
        backupSent.value = true
        BackupReminder.markDone(basePath!!)
    }
    result.onFailure {
        // A certificate change gets a translated message; other failures show the exception's own
        // message, which may be null.
        backupSendError.value = when (it) {
            is WebDavCertificateChangedException -> tr("webdav_cert_changed_error")
            else -> it.message
        }
    }
}
