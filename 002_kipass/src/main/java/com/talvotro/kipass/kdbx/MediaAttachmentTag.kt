package com.talvotro.kipass.kdbx

object MediaAttachmentTag {
    /**
     * Lowercase hex of SHA-256, so identical bytes share one category regardless of attachment
     * name.
     */
    private fun contentHash(data: ByteArray): String =
        Crypto.sha256(data).joinToString("") { "%02x".format(it) }

    // Entry string field that stores the category of the attachment with this content hash
    private fun keyForHash(hash: String) = "_kp_media_cat:$hash"

    private fun key(data: ByteArray): String = keyForHash(contentHash(data))

    fun category(attachment: KdbxAttachment, entry: KdbxEntry): MediaAttachmentCategory? {
        val id = entry.stringField(key(attachment.data))
        // An empty field counts as no category.
        return MediaAttachmentCategory.fromId(id.takeIf { it.isNotEmpty() })
    }

    fun categoryForHash(hash: String, entry: KdbxEntry): MediaAttachmentCategory? {
        val id = entry.stringField(keyForHash(hash))
        return MediaAttachmentCategory.fromId(id.takeIf { it.isNotEmpty() })
    }

    /**
     * A null category removes the field rather than storing an empty value.
     */
    fun setCategoryForHash(category: MediaAttachmentCategory?, hash: String, entry: KdbxEntry) {
        val k = keyForHash(hash)
        if (category != null) entry.setStringField(k, category.id, false)
        else entry.removeField(k)
    }

    fun setCategory(category: MediaAttachmentCategory?, attachment: KdbxAttachment, entry: KdbxEntry) {
        val k = key(attachment.data)
        if (category != null) entry.setStringField(k, category.id, false)
        else entry.removeField(k)
    }

    /**
     * Drops the category for these bytes; other attachments with identical content lose it too.
     */
    fun clear(data: ByteArray, entry: KdbxEntry) {
        entry.removeField(key(data))
    }
}
