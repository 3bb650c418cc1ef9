package com.talvotro.kipass.kdbx

/**
 * Reference to an entry inside the KDBX group tree, used by the Media
 * Cleaner.
 *
 * [isHistory] marks a match found inside a previous-version snapshot of
 * the entry; [isRecycleBin] marks an entry in the recycle bin.
 */
data class MediaEntryRef(
    val entryUUID: String,
    val title: String,
    val groupPath: String,
    val name: String,
    val isHistory: Boolean = false,
    val isRecycleBin: Boolean = false,
)
