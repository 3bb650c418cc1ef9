package com.talvotro.kipass.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.Locale

/**
 * Versioned local backups of the database file: timestamped snapshots kept under a
 * `backups` folder in the user state dir, named `<base>-<yyyyMMdd-HHmmss>.kdbx.bak`.
 * Each write prunes to the newest [keep] snapshots per database name.
 */
object BackupStore {
    /**
     * Resolved once per process; mkdirs failure is not checked, so later writes may fail and be
     * ignored.
     */
    val dir: File by lazy {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val base = if (os.contains("win")) {
            // Falls back to the usual per-user AppData\Local path when LOCALAPPDATA is unset.
            val local = System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local")
            File(local, "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
        File(base, "backups").also { it.mkdirs() }
    }

    /** Filesystem-safe form of a database base name (keeps the `<base>-<ts>.kdbx.bak` shape). */
    fun safeName(baseName: String) =
        baseName.replace("/", "_").replace("..", "_").ifEmpty { "base" }

    /** Snapshots for [safe], newest first. */
    fun list(safe: String): List<File> =
        dir.listFiles { f ->
            f.name.startsWith("$safe-") &&
                f.name.removePrefix("$safe-").matches(Regex("\\d{8}-\\d{6}\\.kdbx\\.bak"))
        }?.sortedByDescending { it.name } ?: emptyList()

    /** Write [data] as a new timestamped snapshot for [baseName], then prune to the newest
     *  [keep]. Best-effort: failures are ignored. */
    fun write(
        baseName: String,
        data: ByteArray,
        keep: Int,
    ) {
        runCatching {
            val safe = safeName(baseName)
            // Second resolution; two writes in the same second for one name produce the same file
            // and the second overwrites the first.
            val ts = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            val f = File(dir, "$safe-$ts.kdbx.bak")
            f.writeBytes(data)
            restrictToOwner(f) // a backup of the vault is as sensitive as the vault itself
            // Names sort newest first because the fixed-width timestamp sorts lexically in time
            // order.
            val files = list(safe)
            if (files.size > keep) {
                // keep <= 0 deletes every snapshot, including the one just written.
                files.drop(keep).forEach { runCatching { it.delete() } }
            }
        }
    }

    /** Owner read/write only; ignored where POSIX permissions are unsupported. */
    private fun restrictToOwner(f: File) {
        runCatching {
            // Applied after the bytes are written, so the file briefly has default permissions.
            Files.setPosixFilePermissions(
                f.toPath(),
                EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        }
    }
}
