package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File

/**
 * One **open database** and its associated state.
 */
class Vault(
    val file: File,
    val db: KdbxDatabase,
    val credentials: KdbxCredentials,
    val readOnly: Boolean = false,
    val isDecoy: Boolean = false,
    val displayName: String = file.nameWithoutExtension,
) {
    /** Unique key in the UI (a database can be open TWICE, real + decoy tab). */
    val id: String = file.absolutePath + (if (isDecoy) "#decoy" else "")

    /**
     * Set only by code that manages this tab's UI state; the class itself never reads or writes
     * it.
     */
    var savedDirty: Boolean = false
    var savedGroupUuid: String? = null
    var savedSelectedUuid: String? = null
    /**
     * Kept apart from savedDirty, so navigation state and content changes are tracked separately.
     */
    var navDirty: Boolean = false

    /** Where this tab's file lives remotely, if anywhere. */
    var remoteOrigin: RemoteOrigin? = null

    /** Hash of the file as last loaded or saved. */
    var loadedFileHash: ByteArray? = null

    /** The base's name in the [AuditLog]: its stored name, else the name its tab shows. */
    val auditName: String get() = db.databaseName.ifEmpty { displayName }
}
