package com.talvotro.kipass.desktop

import java.io.File

// Download WebDAV (I/O), mis en cache local.
internal fun webDavFetchResult(path: String, serverUrl: String, user: String, pass: String): Result<File> = runCatching {
    // Only the URL is trimmed; the cache entry is keyed by path.
    val bytes = webDavGet(serverUrl.trim(), user, pass)
    RemoteCache.write(path, bytes)
}
