package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.merge
import kotlin.io.nameWithoutExtension
import kotlin.io.readBytes

/** Result-based save: persists the vault and reports whether the remote copy could not be fetched, so the save stayed local. */
private suspend fun saveVaultResult(vault: Vault): Result<Boolean> = runCatching {
    // A local-only vault may have been rewritten on disk by another program since it was loaded,
    // so those changes are merged in before this copy overwrites them.
    if (vault.remoteOrigin == null && vault.file.isFile) {
        val currentDisk = runCatching { vault.file.readBytes() }.getOrNull()
        if (currentDisk != null && currentDisk.isNotEmpty() && !currentDisk.sha256().contentEquals(vault.loadedFileHash)) {
            merge(vault.db, KdbxDatabase.load(currentDisk, vault.credentials))
        }
    }
    val origin = vault.remoteOrigin
    var unsynced = false
    if (origin != null && Prefs.internetDbReadWrite) {
        // A recent background-sync copy saves a round trip to the remote
        val cached = if (Prefs.backgroundSyncAllowed) BackgroundSyncCache.read(origin.storeKey, Prefs.backgroundSyncIntervalMinutes.coerceAtLeast(15) * 60_000L) else null
        val remote = cached ?: try {
            when (origin) {
                is RemoteOrigin.WebDav -> webDavGet(origin.url, origin.user, origin.pass)
                is RemoteOrigin.Sftp ->
                    SftpTofu.withConfirmation(origin.host, origin.port) { fetchFromSftp(it, origin) }
                is RemoteOrigin.Cloud -> CloudProviderFactory.make(origin.kind, CloudLogin.sessionAccount(origin.kind))?.download(origin.fileID) ?: throw CloudException(CloudException.Kind.NOT_SIGNED_IN, origin.kind.displayName)
            }
        } catch (_: Exception) { null }
        if (remote == null) unsynced = true
        else if (remote.isNotEmpty() && !remote.sha256().contentEquals(vault.loadedFileHash)) {
            runCatching { merge(vault.db, KdbxDatabase.load(remote, vault.credentials)) }
                .onFailure { unsynced = true }
        }
    }
    // The backup takes the bytes on disk before they are replaced; a backup failure never blocks
    // the save.
    if (Prefs.backupBeforeSaving && vault.file.isFile) runCatching { BackupStore.write(vault.file.nameWithoutExtension, vault.file.readBytes(), Prefs.maxBackups) }
    val data = vault.db.serialize()
    // The local file is always written, even when the remote fetch failed, so an unreachable
    // server never loses the edit.
    writeBytesAtomically(vault.file, data)
    // When the remote copy could not be fetched, uploading would overwrite remote changes that
    // were never merged, so the push is skipped and the caller is told.
    if (origin != null && Prefs.internetDbReadWrite && !unsynced) when (origin) {
        is RemoteOrigin.WebDav -> webDavPut(origin.url, origin.user, origin.pass, data)
        is RemoteOrigin.Sftp -> SftpTofu.withConfirmation(origin.host, origin.port) { pushToSftp(it, origin, data) }
        is RemoteOrigin.Cloud -> CloudProviderFactory.make(origin.kind, CloudLogin.sessionAccount(origin.kind))?.upload(data, origin.fileID)
    }
    // Later saves compare against this hash to detect outside changes, so it must describe what
    // was just written.
    vault.loadedFileHash = data.sha256()
    unsynced
}
