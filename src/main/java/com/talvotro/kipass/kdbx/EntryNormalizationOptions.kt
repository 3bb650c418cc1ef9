/*
 * Toggles choosing which entry normalization steps run; adding https is off by default.
 */
package com.talvotro.kipass.kdbx

/** Which normalization steps to run. */
data class EntryNormalizationOptions(
    val titleCase: Boolean = true,
    val trimWhitespace: Boolean = true,
    val addHttpsToUrls: Boolean = false,
    val removeEmptyFields: Boolean = true,
) {
    /**
     * True when every step is off, so nothing would change.
     */
    val isEmpty: Boolean get() = !titleCase && !trimWhitespace && !addHttpsToUrls && !removeEmptyFields
}
