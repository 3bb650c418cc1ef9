package com.talvotro.kipass.desktop

import java.io.File
import java.security.MessageDigest

/**
 * On-disk cache of database bytes for background sync. Each entry is stored under a hash of its
 * key, and reads honour an age cap so an older copy than `maxAgeMillis` is ignored.
 */
internal object BackgroundSyncCache {

    // Cache directory under the user's home, restricted to the owner.
    private val dir = java.io.File(System.getProperty("user.home"), ".kipass/background-sync-cache").apply {
        mkdirs()
        restrictDirToOwner(this)
    }

    private fun fileFor(key: String): java.io.File {
        // Keys are hashed so any key maps to a fixed-length, filesystem-safe name; 40 of the 64
        // hex chars are kept.
        val hex = MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }
        return java.io.File(dir, "${hex.take(40)}.kdbx")
    }

    fun write(key: String, bytes: ByteArray) {
        runCatching {
            val f = fileFor(key)
            // Write failures are dropped; a missing entry just reads back as null later.
            f.writeBytes(bytes)
            restrictToOwner(f)
        }
    }

    fun read(key: String, maxAgeMillis: Long): ByteArray? {
        val f = fileFor(key)
        if (!f.isFile) return null
        val age = System.currentTimeMillis() - f.lastModified()
        // A modification time in the future (negative age) is treated as stale, like one older
        // than maxAgeMillis.
        if (age < 0 || age > maxAgeMillis) return null
        return runCatching { f.readBytes() }.getOrNull()
    }
}
