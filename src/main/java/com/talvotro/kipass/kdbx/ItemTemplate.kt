package com.talvotro.kipass.kdbx

/**
 * An item template: an id and the fields an item of this type has.
 */
data class ItemTemplate(
    val id: String,
    val fields: List<Field>,
) {
    /**
     * One field of an item template; [protected] marks it as a protected value, [group] names its
     * section and [dataType] its value type.
     */
    data class Field(
        val name: String,
        val protected: Boolean = false,
        val group: String = "",
        val dataType: CustomFieldType = CustomFieldType.TEXT,
    )
}
