package com.talvotro.kipass.kdbx

/**
 * A single binary attachment in the vault.
 */
data class MediaItem(
    /** Per-vault reference id. */
    val ref: Int,
    /** All filenames this binary is reachable by in the vault. */
    val names: List<String>,
    /** Byte length of the attachment. */
    val byteCount: Int,
    /** SHA-256 content hash. */
    val sha256: String,
    /** Whether the attachment is flagged as protected. */
    val isProtected: Boolean,
    /** Where this media is referenced in the vault. */
    val references: List<MediaEntryRef>,
    /** Attachment category, if any. */
    val category: MediaAttachmentCategory? = null,
    /** Wall-clock millis when first added. */
    val addedMillis: Long? = null,
    /** Wall-clock millis of last modification. */
    val modifiedMillis: Long? = null,
    /** Magic-byte extension guess (e.g. "pdf", "png"). */
    val sniffedExtension: String? = null
) {

    /** True when nothing references this binary (orphan attachment). */
    val isOrphan: Boolean get() = references.isEmpty()

    /** Filename for display. Prefers the first non-empty source name. */
    val displayName: String
        get() = names.firstOrNull { it.isNotEmpty() } ?: ""

    /** Display name, or a generated name with the sniffed extension (or ".bin") when there is none. */
    val effectiveName: String
        get() {
            val n = displayName
            // An empty names list, or one holding only empty strings, gives an empty display name
            // and takes the generated path.
            if (n.isEmpty()) {
                // When no name is usable, ref 7 with sniffed "pdf" becomes "media-7.pdf", and with
                // no sniffed extension it becomes "media-7.bin".
                val ext = sniffedExtension?.let { ".$it" } ?: ".bin"
                return "media-$ref$ext"
            }
            return n
        }
}
