package com.talvotro.kipass.kdbx

/**
 * One binary in the media pool plus where it is used. [names] lists every name the binary is
 * known under.
 */
data class MediaItem(
    val ref: Int,
    val names: List<String>,
    val byteCount: Int,
    val sha256: String,
    val isProtected: Boolean,
    /** Entries that attach this item — empty means the image is orphaned. */
    val references: List<MediaEntryRef>,
    /** The kind of media, or null when unknown. */
    val category: MediaAttachmentCategory? = null,
) {
    /**
     * Orphan status depends only on references, so a named binary with no attaching entries is
     * still an orphan.
     */
    val isOrphan: Boolean get() = references.isEmpty()
    /**
     * Skips blank names, so ["", "logo.png"] shows "logo.png"; with no non-empty name it yields
     * "".
     */
    val displayName: String get() = names.firstOrNull { it.isNotEmpty() }.orEmpty()
}
