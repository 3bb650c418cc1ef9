package com.talvotro.kipass.kdbx

/**
 * Equality and copying are value-based across all five properties.
 */
data class KdbxField(
    /** The field label (e.g. "UserName", or a custom field's name). */
    val key: String,
    /** The field value. */
    val value: String,
    /** Whether this field is marked protected (`Protected="True"`). */
    val isProtected: Boolean,
    /** Value type of the field. */
    val dataType: CustomFieldType = CustomFieldType.TEXT,
    /** Optional section label of the field. */
    val section: String = ""
)
