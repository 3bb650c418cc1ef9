package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.merge

/**
 * Save, in this order: (1) merge-on-save if the local file changed on disk
 * since load; (internet mode) fetch and merge the remote copy;
 * (2) optional backup before overwriting the local file; (3) atomic local
 * write; (4) upload to the remote origin. Returns whether the remote fetch
 * failed, in which case the upload was skipped.
 */
suspend fun Vault.saveResult(): Result<Boolean> = runCatching {
    // (1) Merge-on-save guard for local vaults.
    if (remoteOrigin == null && file.isFile) {
        // A read failure is treated like an unchanged file, so the save goes ahead without
        // merging.
        val onDisk = runCatching { file.readBytes() }.getOrNull()
        // An empty file or one whose hash matches the load-time hash is not merged; only a
        // changed, non-empty file is.
        if (onDisk != null && onDisk.isNotEmpty() && !onDisk.sha256().contentEquals(loadedFileHash)) {
            // A file that won't open with the current credentials, or won't merge, fails the save
            // rather than being overwritten.
            db.merge(KdbxDatabase.load(onDisk, credentials))
        }
    }
    // (Internet mode) fetch + merge any concurrent remote change —
    // error-swallowed so the save still proceeds. A fresh background sync
    // cache entry is used when background sync is allowed; otherwise (or
    // when the cache has nothing within the configured interval) the remote
    // is fetched directly.
    val origin = remoteOrigin
    var fetchFailed = false
    if (origin != null && Prefs.internetDbReadWrite) {
        var remote: ByteArray? = null
        if (Prefs.backgroundSyncAllowed) {
            // The interval is floored at 15 minutes; for example, a setting of 5 gives a 900,000
            // ms cache lifetime.
            val ttlMs = Prefs.backgroundSyncIntervalMinutes.coerceAtLeast(15) * 60_000L
            remote = BackgroundSyncCache.read(origin.storeKey, ttlMs)
        }
        if (remote == null) {
            remote = try {
                when (origin) {
                    is RemoteOrigin.WebDav -> webDavGet(origin.url, origin.user, origin.pass)
                    is RemoteOrigin.Sftp ->
                        SftpTofu.withConfirmation(origin.host, origin.port) { fetchFromSftp(it, origin) }
                    is RemoteOrigin.Cloud -> {
                        val provider = CloudProviderFactory.make(origin.kind, CloudLogin.sessionAccount(origin.kind))
                            ?: throw CloudException(CloudException.Kind.NOT_SIGNED_IN, origin.kind.displayName)
                        provider.download(origin.fileID)
                    }
                }
            } catch (e: Exception) {
                // Any fetch error, including a missing cloud sign-in, only marks the fetch as
                // failed.
                null
            }
        }
        if (remote == null) {
            fetchFailed = true
        } else if (remote.isNotEmpty() && !remote.sha256().contentEquals(loadedFileHash)) {
            // An empty remote copy is never merged, but it still counts as a successful fetch, so
            // the upload proceeds.
            if (runCatching { db.merge(KdbxDatabase.load(remote, credentials)) }.isFailure) fetchFailed = true
        }
    }
    // (2) Backup before overwriting the local file (opt-in).
    if (Prefs.backupBeforeSaving && file.isFile) {
        runCatching { BackupStore.write(file.nameWithoutExtension, file.readBytes(), Prefs.maxBackups) }
    }
    // (3) (+ 4) Serialize once, then write the local file (always) and
    // upload to the same remote (internet mode) — both from the exact
    // same `data`.
    val data = db.serialize()
    writeBytesAtomically(file, data)
    // A failed fetch skips the upload so an unseen remote change is not overwritten.
    if (origin != null && Prefs.internetDbReadWrite && !fetchFailed) {
        when (origin) {
            is RemoteOrigin.WebDav -> webDavPut(origin.url, origin.user, origin.pass, data)
            is RemoteOrigin.Sftp -> SftpTofu.withConfirmation(origin.host, origin.port) { pushToSftp(it, origin, data) }
            is RemoteOrigin.Cloud -> {
                CloudProviderFactory.make(origin.kind, CloudLogin.sessionAccount(origin.kind))
                    ?.upload(data, origin.fileID)
            }
        }
    }
    // The hash is updated only after the write and upload succeed, so the next save compares
    // against what was written.
    loadedFileHash = data.sha256()
    fetchFailed
}
