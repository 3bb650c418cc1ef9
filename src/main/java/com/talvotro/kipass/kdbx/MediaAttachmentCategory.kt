package com.talvotro.kipass.kdbx

/**
 * The id is the value stored in entry fields, so renaming an id orphans categories already saved.
 */
enum class MediaAttachmentCategory(val id: String, val labelKey: String) {
    IDENTITY("identity", "media_tag_identity"),
    DIPLOMA("diploma", "media_tag_diploma"),
    MEDICAL("medical", "media_tag_medical"),
    INSURANCE("insurance", "media_tag_insurance");

    companion object {
        /**
         * Returns null for a null or unknown id.
         */
        fun fromId(id: String?): MediaAttachmentCategory? {
            return entries.find { it.id == id }
        }
    }
}
