package com.talvotro.kipass.desktop

/** Supported cloud providers with their stable ids and display names. */
enum class CloudKind(val id: String, val displayName: String) {
    /**
     * Ids are stored keys and form the keyring account names, so renaming one orphans saved
     * sessions.
     */
    DROPBOX("dropbox", "Dropbox"),
    GOOGLE_DRIVE("googleDrive", "Google Drive"),
    ONEDRIVE("oneDrive", "OneDrive"),
    BOX("box", "Box"),
    SHAREPOINT("sharePoint", "SharePoint");

    companion object {
        /**
         * Returns null for a null or unknown id; ids are matched exactly, including case.
         */
        fun fromId(id: String?): CloudKind? = entries.firstOrNull { it.id == id }
    }
}
