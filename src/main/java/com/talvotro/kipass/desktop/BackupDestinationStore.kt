package com.talvotro.kipass.desktop

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Per-database backup prefs: the active destination, an optional local folder,
 * and an optional cloud provider/folder. Keys are prefixed strings followed by
 * the database's base name.
 */
object BackupDestinationStore {

    private fun activeKey(base: String) = "backupActiveDest:$base"
    private fun folderKey(base: String) = "backupFolder:$base"
    private fun cloudProviderKey(base: String) = "backupCloudProvider:$base"
    private fun cloudFolderKey(base: String) = "backupCloudFolder:$base"

    /**
     * A missing pref reads as an empty string, which is mapped to null before lookup.
     */
    fun active(base: String): BackupDestination? =
        BackupDestination.from(Prefs.getString(activeKey(base), "").ifEmpty { null })

    fun setActive(base: String, dest: BackupDestination) {
        Prefs.putString(activeKey(base), dest.id)
    }

    fun folder(base: String): String? = Prefs.getString(folderKey(base), "").ifEmpty { null }

    fun setFolder(base: String, path: String) {
        Prefs.putString(folderKey(base), path)
    }

    fun cloudProvider(base: String): CloudKind? =
        CloudKind.fromId(Prefs.getString(cloudProviderKey(base), "").ifEmpty { null })

    fun setCloudProvider(base: String, kind: CloudKind) {
        Prefs.putString(cloudProviderKey(base), kind.id)
    }

    fun cloudFolder(base: String): String? =
        Prefs.getString(cloudFolderKey(base), "").ifEmpty { null }

    fun setCloudFolder(base: String, folder: String) {
        Prefs.putString(cloudFolderKey(base), folder)
    }

    /**
     * Default backup folder per provider: Dropbox uses an absolute path, the
     * other providers a path without the leading slash.
     */
    fun defaultCloudFolder(kind: CloudKind): String =
        if (kind == CloudKind.DROPBOX) "/Kipass Backups" else "Kipass Backups"

    /**
     * The timestamped backup filename: "<base name without ext>-yyyy-MM-dd-HHmm.kdbx".
     */
    fun timestampedName(fileName: String): String {
        // Only the last extension is dropped: "a.b.kdbx" gives stem "a.b"; a name with no dot is
        // kept whole.
        val stem = fileName.substringBeforeLast('.', fileName)
        // Locale.US keeps digits ASCII regardless of system locale; e.g. 14:05 on 3 Mar 2024
        // yields "vault-2024-03-03-1405.kdbx" for "vault.kdbx".
        val fmt = SimpleDateFormat("yyyy-MM-dd-HHmm", Locale.US)
        // The suffix is always ".kdbx", whatever the input extension was.
        return "$stem-${fmt.format(Date())}.kdbx"
    }
}
