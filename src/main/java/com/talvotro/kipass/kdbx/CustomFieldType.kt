package com.talvotro.kipass.kdbx

/**
 * Declared value type of a custom field, stored per entry in the `KP_FIELD_TYPES` CustomData map
 * under its [wireValue]. TEXT is the implied default and is never stored.
 */
enum class CustomFieldType(val wireValue: String) {
    TEXT("text"),
    NUMBER("number"),
    DATE("date"),
    MONTH("month"),
    YEAR("year"),
    MONTHYEAR("monthyear"),
    BOOLEAN("boolean"),
    OTP("otp");

    companion object {
        /** A missing or unknown wire value reads as TEXT. */
        fun fromWire(value: String?): CustomFieldType =
            entries.firstOrNull { it.wireValue == value?.lowercase() } ?: TEXT
    }
}
