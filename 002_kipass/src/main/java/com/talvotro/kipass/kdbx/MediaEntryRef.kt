package com.talvotro.kipass.kdbx

/**
 * Points to one named attachment within an entry, located by its UUID.
 */
data class MediaEntryRef(
    val entryUUID: String,
    val title: String,
    val groupPath: String,
    val name: String,
)
