package com.talvotro.kipass.desktop

import java.io.File
import java.security.MessageDigest

/**
 * Local copies of the bases opened from a remote place (cloud drive, SFTP, WebDAV), one file per
 * key under `~/.kipass/remote-cache`, readable by the owner only. The open base works on its copy:
 * saving writes the copy, then sends it back to where it came from.
 */
object RemoteCache {

    /** Resolved on each call, so a changed user.home (tests) gets its own folder. */
    private fun dir(): File = File(System.getProperty("user.home"), ".kipass/remote-cache").apply {
        mkdirs()
        restrictDirToOwner()
    }

    /**
     * Writes [bytes] as the copy for [key], replacing an older copy of the same key, and returns
     * its file. Each key gets a folder named by its hash; the file in it takes the key's last path
     * segment ("…/base.kdbx" gives base.kdbx), so the open base shows its own name.
     */
    fun write(key: String, bytes: ByteArray): File {
        val hex = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
        val folder = File(dir(), hex.take(40)).apply { mkdirs(); restrictDirToOwner() }
        // Characters that are not safe in a file name become '_'; a leading dot would hide the file.
        val name = key.substringAfterLast('/').replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_")
            .trimStart('.').ifEmpty { "base" }
        val file = File(folder, if (name.endsWith(".kdbx", ignoreCase = true)) name else "$name.kdbx")
        file.writeBytesAtomically(bytes)
        return file
    }
}
