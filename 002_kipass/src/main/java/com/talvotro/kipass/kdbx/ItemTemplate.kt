package com.talvotro.kipass.kdbx

/**
 * An item template: an id and the fields an item of this type has.
 */
data class ItemTemplate(
    val id: String,
    val fields: List<Field>,
) {
    /** One field of an item template; [protected] marks it as a protected value. */
    data class Field(val name: String, val protected: Boolean = false)
}
