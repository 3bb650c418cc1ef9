package com.talvotro.kipass.desktop

import java.io.File
import java.io.IOException

/**
 * Vérifie que [dir] est un répertoire existant puis écrit [data] dans un fichier de ce
 * répertoire, sous le nom horodaté dérivé de [file] (voir
 * [BackupDestinationStore.timestampedName]). Le `Result` est géré : une cible introuvable
 * produit un `failure` (message localisé). En cas de succès, le fichier reçoit les
 * permissions restreintes au seul propriétaire (via `restrictToOwner()`).
 */
fun writeFolderBackup(dir: String, file: File, data: ByteArray): Result<Unit> = runCatching {
    val target = File(dir)
    // A missing path or a non-directory becomes a failure Result, not a thrown exception.
    if (!target.isDirectory) throw IOException(tr("ext_backup_folder_missing"))
    val out = File(target, BackupDestinationStore.timestampedName(file.name))
    // writeBytes replaces any existing file with the same name.
    out.writeBytes(data)
    out.restrictToOwner()
}
