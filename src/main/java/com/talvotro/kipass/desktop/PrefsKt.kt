@file:JvmName("PrefsKt")

package com.talvotro.kipass.desktop

import java.io.File
import java.io.FileOutputStream
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet

/**
 * Restrict this file to owner-only (rw-------) on POSIX filesystems. Silently
 * does nothing where POSIX permissions aren't supported (e.g. Windows).
 */
fun File.restrictToOwner() {
    // Any failure is swallowed, not just a missing POSIX view.
    runCatching {
        Files.setPosixFilePermissions(
            toPath(),
            EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
        )
    }
}

@JvmName("restrictFileToOwner")
fun restrictToOwner(f: File) = f.restrictToOwner()

/**
 * Owner-only (rwx------) variant of [restrictToOwner] for DIRECTORIES. Silently
 * does nothing where POSIX permissions aren't supported.
 */
fun File.restrictDirToOwner() {
    // Owner execute is included because a directory needs it before its entries can be reached.
    runCatching {
        Files.setPosixFilePermissions(
            toPath(),
            EnumSet.of(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE
            )
        )
    }
}

/**
 * Write [data] to this file crash-consistently: the bytes go to a sibling
 * `.<name>.tmp`, are fsynced, then the temp file atomically replaces the
 * target (AtomicMoveNotSupportedException falls back to a plain replace on
 * filesystems without atomic moves).
 *
 * A crash or power-loss mid-write therefore leaves either the old bytes or
 * the new bytes in place, never a truncated file. An existing target's POSIX
 * permissions are preserved on the temp file; a fresh file gets the owner-only
 * mode per [restrictToOwner].
 */
fun File.writeBytesAtomically(data: ByteArray) {
    // absoluteFile makes parentFile non-null for a bare name such as "vault.db", which then
    // resolves against the working directory.
    val target = absoluteFile
    // Placing the temp file in the same directory keeps the move on one filesystem, so it can be a
    // rename. The name is fixed, so concurrent writes to the same target share this temp file.
    val tmp = File(target.parentFile, ".${target.name}.tmp")
    // Opening the stream truncates any leftover temp file from an earlier interrupted write.
    FileOutputStream(tmp).use { os ->
        os.write(data)
        // Flushing to disk before the move ensures the rename never exposes bytes still sitting in
        // the OS cache.
        os.fd.sync()
    }
    // This is null when the target does not exist yet or the filesystem has no POSIX view.
    val existingPerms = runCatching { Files.getPosixFilePermissions(target.toPath()) }.getOrNull()
    if (existingPerms != null) {
        // If copying the mode fails, the temp file keeps its default mode.
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), existingPerms) }
    } else {
        tmp.restrictToOwner()
    }
    // An IOException other than AtomicMoveNotSupportedException propagates and leaves the temp
    // file on disk.
    try {
        Files.move(
            tmp.toPath(), target.toPath(),
            StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE
        )
    } catch (e: AtomicMoveNotSupportedException) {
        // This fallback replace is not atomic, so a crash here can leave neither version in place.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}

/**
 * Pass-through for redundant accessibility labels. Returns [label] when the
 * user has enabled accessibility enhancements; `null` otherwise.
 */
fun optInA11yLabel(label: String): String? =
    if (Prefs.accessibilityEnhancements) label else null

@JvmName("restrictDirectoryToOwner")
fun restrictDirToOwner(d: File) = d.restrictDirToOwner()

@JvmName("writeFileBytesAtomically")
fun writeBytesAtomically(target: File, data: ByteArray) = target.writeBytesAtomically(data)

/** SHA-256 of these bytes. */
fun ByteArray.sha256(): ByteArray = java.security.MessageDigest.getInstance("SHA-256").digest(this)
