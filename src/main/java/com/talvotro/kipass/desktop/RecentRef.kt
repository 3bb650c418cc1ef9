package com.talvotro.kipass.desktop

import java.io.File

/**
 * Single recently-opened database entry. [path] is a filesystem path unless a
 * [remoteId] is set, in which case the entry always counts as existing.
 * [hidePath] marks entries whose path should not be shown.
 */
data class RecentRef(
    val path: String,
    val name: String,
    val hidePath: Boolean = false,
    val remoteId: String? = null,
) {
    val file: File get() = File(path)
    /**
     * A remote entry is never checked on disk; for a local path, a directory does not count.
     */
    val exists: Boolean get() = remoteId != null || file.isFile
}
