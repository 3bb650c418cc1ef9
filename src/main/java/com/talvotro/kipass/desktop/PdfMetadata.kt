package com.talvotro.kipass.desktop

import java.text.DateFormat

import org.apache.pdfbox.pdmodel.PDDocument

/**
 * Read-only PDF document metadata — document Information dictionary fields.
 * [read] returns null for a file that cannot be parsed.
 */
data class PdfMetadata(
    val title: String? = null,
    val author: String? = null,
    val subject: String? = null,
    val creator: String? = null,
    val creationDate: String? = null,
) {
    /**
     * True when at least one field survived trimming; a document whose fields are all blank reads
     * as having no details.
     */
    val hasDetails: Boolean
        get() = title != null || author != null || subject != null || creator != null || creationDate != null

    companion object {
        fun read(bytes: ByteArray): PdfMetadata? = try {
            // The document is closed by use even when building the result throws.
            PDDocument.load(bytes).use { doc ->
                val info = doc.documentInformation
                PdfMetadata(
                    title = info?.title?.trim()?.takeIf { it.isNotEmpty() },
                    author = info?.author?.trim()?.takeIf { it.isNotEmpty() },
                    subject = info?.subject?.trim()?.takeIf { it.isNotEmpty() },
                    creator = info?.creator?.trim()?.takeIf { it.isNotEmpty() },
                    creationDate = info?.creationDate?.time?.let { DateFormat.getDateInstance().format(it) },
                )
            }
        } catch (_: Exception) {
            // Any load or parse failure, including an encrypted file, yields null rather than
            // partial metadata.
            null
        }
    }
}
