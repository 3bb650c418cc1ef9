package com.talvotro.kipass.desktop

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal object MediaKindUI {
    
    /**
     * Text after the last dot, lowercased; a name with no dot gives an empty string, which falls
     * to the default. For example, "Photo.JPG" gives "jpg", but "archive.tar.gz" gives only "gz".
     */
    fun ext(name: String): String {
        return name.substringAfterLast('.', "").lowercase()
    }

    /**
     * Each extension list here must match the one in tint, so that an icon and its colour agree.
     */
    fun icon(name: String): ImageVector {
        return when (ext(name)) {
            // Documents
            "pdf" -> Icons.Filled.PictureAsPdf
            "txt", "md", "log", "csv", "xml", "json", "yaml", "yml", "rtf" -> Icons.Filled.Description
            
            // Key / Cryptography
            "key", "pem", "pub", "crt", "p12", "asc", "gpg", "ppk", "cer" -> Icons.Filled.Key

            // Images
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "tiff", "tif" -> Icons.Filled.Image
            
            // Audio
            "mp3", "m4a", "wav", "flac", "aac", "ogg" -> Icons.Filled.MusicNote
            
            // Video
            "mp4", "mov", "mkv", "webm", "avi", "m4v" -> Icons.Filled.Movie
            
            // Archives
            "zip", "tar", "gz", "7z", "rar", "bz2" -> Icons.Filled.FolderZip
            
            // Default
            else -> Icons.Filled.InsertDriveFile
        }
    }

    /**
     * The colours are ARGB with full alpha; grey is the fallback for unknown or missing
     * extensions.
     */
    fun tint(name: String): Color {
        return when (ext(name)) {
            "pdf" -> Color(0xFFD32F2F)
            "key", "pem", "pub", "crt", "p12", "asc", "gpg", "ppk", "cer" -> Color(0xFFF57C00)
            "mp4", "mov", "mkv", "webm", "avi", "m4v" -> Color(0xFF3949AB)
            "png", "jpg", "jpeg", "gif", "webp", "bmp", "heic", "heif", "tiff", "tif" -> Color(0xFF1976D2)
            "mp3", "m4a", "wav", "flac", "aac", "ogg" -> Color(0xFFD81B60)
            "zip", "tar", "gz", "7z", "rar", "bz2" -> Color(0xFF7B1FA2)
            else -> Color(0xFF757575)
        }
    }
}
