package com.talvotro.kipass.desktop

/**
 * The entry field holds the entry name. entryId is a separate identifier for it.
 */
data class AuditEvent(
    val date: Long,
    val kind: String,
    val base: String? = null,
    val entry: String? = null, // nombre de la entrada
    val detail: String? = null,
    val entryId: String? = null,
    val chainHash: String = "",
)
