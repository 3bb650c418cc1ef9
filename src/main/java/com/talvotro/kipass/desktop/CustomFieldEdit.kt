package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.CustomFieldType

/** Draft of one custom field while editing — the exact value to write back. */
internal data class CustomFieldEdit(
    val key: String,
    val value: String,
    val protected: Boolean,
    val dataType: CustomFieldType = CustomFieldType.TEXT,
    /** Template section header; "" = ungrouped. */
    val section: String = "",
    /** Template field this value belongs to; null = none. */
    val templateField: String? = null,
)
