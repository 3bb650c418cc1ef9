package com.talvotro.kipass.kdbx

/** Makes a label from an imported file usable as a custom-field key. */
object ImportFieldLabel {

    private const val MAX_LENGTH = 128

    /**
     * Folds whitespace runs to one space, drops control characters (which XML can't hold), trims
     * and caps the length; a label left empty becomes "Field".
     */
    fun safe(label: String): String {
        val cleaned = label.replace(Regex("\\s+"), " ")
            .filterNot { it.isISOControl() }
            .trim()
            .take(MAX_LENGTH)
            .trim()
        return cleaned.ifEmpty { "Field" }
    }
}
