package com.talvotro.kipass.kdbx

/**
 * Per-attachment classification for the Media Cleaner.
 *
 * The category is stored **by content hash** (SHA-256 of the attachment's
 * bytes), not by attachment name, as a custom field on the entry.
 * Field key: `_kp_media_cat:<sha256-hex>`. An empty field value counts as
 * no category.
 */
object MediaAttachmentTag {

    /**
     * Lowercase hex, two digits per byte, so the same bytes always yield the same key whatever the
     * attachment is named.
     */
    private fun contentHash(data: ByteArray): String =
        Crypto.sha256(data).joinToString("") { "%02x".format(it) }

    private fun keyForHash(hash: String): String = "_kp_media_cat:$hash"

    private fun key(data: ByteArray): String = keyForHash(contentHash(data))

    // ── Attachment wrapper ──────────────────────────────────────────

    /** Category stored for this attachment's bytes on [entry], or null. */
    fun category(attachment: KdbxAttachment, entry: KdbxEntry): MediaAttachmentCategory? =
        MediaAttachmentCategory.fromId(entry.stringField(key(attachment.data)).ifEmpty { null })

    // ── By content hash ─────────────────────────────────────────────

    /** Category stored for [hash] on [entry], or null. */
    fun categoryForHash(hash: String, entry: KdbxEntry): MediaAttachmentCategory? =
        MediaAttachmentCategory.fromId(entry.stringField(keyForHash(hash)).ifEmpty { null })

    /** Stores [category] for [hash]; a null category removes the field. */
    fun setCategoryForHash(category: MediaAttachmentCategory?, hash: String, entry: KdbxEntry) {
        val k = keyForHash(hash)
        if (category != null) {
            // The category id is written as a plain field, not a protected one.
            entry.setStringField(k, category.id, false)
        } else {
            entry.removeField(k)
        }
    }

    /** Stores [category] for the attachment's bytes; a null category removes the field. */
    fun setCategory(category: MediaAttachmentCategory?, attachment: KdbxAttachment, entry: KdbxEntry) {
        val k = key(attachment.data)
        if (category != null) {
            entry.setStringField(k, category.id, false)
        } else {
            entry.removeField(k)
        }
    }

    /**
     * Removes only the key for these exact bytes; changed bytes have a different key, so their old
     * field is left alone.
     */
    fun clear(data: ByteArray, entry: KdbxEntry) {
        entry.removeField(key(data))
    }

    /** True if the entry has any valid category tag. */
    fun hasDocumentTag(entry: KdbxEntry): Boolean =
        entry.customFields.any {
            // Fields with the prefix but an empty or unknown id are ignored, so stale or foreign
            // values don't count as a tag.
            it.key.startsWith("_kp_media_cat:") && MediaAttachmentCategory.fromId(it.value.ifEmpty { null }) != null
        }
}
