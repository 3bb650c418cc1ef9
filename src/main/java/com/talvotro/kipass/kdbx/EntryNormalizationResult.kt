/*
 * Mutable counters for the changes made by one normalization pass, all starting at zero.
 */
package com.talvotro.kipass.kdbx

data class EntryNormalizationResult(
    var entriesChanged: Int = 0,
    var titlesChanged: Int = 0,
    var whitespaceTrimmed: Int = 0,
    var urlsFixed: Int = 0,
    var emptyFieldsRemoved: Int = 0,
)
