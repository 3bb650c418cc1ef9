package com.talvotro.kipass.kdbx

/**
 * Classifies a user-selected key-file by how likely it is to be a *volatile* file, so we can
 * warn and offer a safe key-file instead.
 */
sealed class KeyFileRisk {
    /** Image / document / audio that platforms may re-encode → changes its bytes → silent lockout. */
    data class Reencodable(val ext: String) : KeyFileRisk()

    /** Stored in a cloud-sync folder (iCloud/Drive/Dropbox). */
    data class CloudFolder(val provider: String) : KeyFileRisk()

    companion object {
        private val reencodableExts = setOf(
            "jpg", "jpeg", "png", "heic", "heif", "gif", "webp", "bmp", "tiff", "tif",
            "pdf", "doc", "docx", "mp3", "m4a", "aac",
        )

        /** The single most-concerning risk for a file name + path, or null if it looks safe. */
        fun assess(fileName: String, path: String?): KeyFileRisk? {
            // The extension is only the text after the last dot, lowercased. "Key.JPG" gives
            // "jpg", and a name with no dot gives "".
            val ext = fileName.substringAfterLast('.', "").lowercase()
            // The extension is checked before the path, so an image inside a sync folder is
            // reported as Reencodable, not CloudFolder.
            if (ext in reencodableExts) return Reencodable(ext)
            cloudProvider(path)?.let { return CloudFolder(it) }
            return null
        }

        /** Name of the cloud-sync provider whose folder this file lives in, or null. */
        fun cloudProvider(path: String?): String? {
            // The path is lowercased first, so every needle below must be lowercase.
            val p = path?.lowercase() ?: return null
            val markers = listOf(
                "mobile documents" to "iCloud Drive",
                "com~apple~clouddocs" to "iCloud Drive",
                "/library/cloudstorage/" to "cloud storage",
                "google drive" to "Google Drive",
                "googledrive" to "Google Drive",
                "dropbox" to "Dropbox",
                "onedrive" to "OneDrive",
                "/box sync/" to "Box",
            )
            // The first needle that matches wins, so list order decides the provider name when
            // several match.
            for ((needle, name) in markers) if (p.contains(needle)) return name
            return null
        }
    }
}
