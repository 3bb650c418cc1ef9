package com.talvotro.kipass.kdbx

/**
 * One parsed AutoOpen entry; path is trimmed but not yet resolved against a directory.
 */
data class AutoOpenTarget(
    val title: String,
    val path: String, // author-intended target path, from entry.url
    val password: String,
    val keyFilePath: String, // "" when the target db has no key file
    val ifDevice: String, // "" = applies to every device
)
