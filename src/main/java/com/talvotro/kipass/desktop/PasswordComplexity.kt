package com.talvotro.kipass.desktop

/** Complexity levels with an i18n label key each. Level 0 uses digits only; higher levels use more
 *  character classes. */
object PasswordComplexity {
    private const val LOWER = "abcdefghijklmnopqrstuvwxyz"
    private const val UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val DIGIT = "0123456789"
    private const val SYMBOL = "!@#\$%^&*-_=+"

    val values: List<Int> = listOf(0, 1, 2, 3)
    /**
     * Any value above 2, or below 0, falls through to the strong label.
     */
    fun labelKey(v: Int): String = when (v) {
        0 -> "complexity_digits"
        1 -> "complexity_letters"
        2 -> "complexity_alnum"
        else -> "complexity_strong"
    }
    /**
     * Same fallthrough as labelKey, so out-of-range levels use all four classes.
     */
    fun classes(v: Int): List<String> = when (v) {
        0 -> listOf(DIGIT)
        1 -> listOf(LOWER, UPPER)
        2 -> listOf(LOWER, UPPER, DIGIT)
        else -> listOf(LOWER, UPPER, DIGIT, SYMBOL)
    }
}
