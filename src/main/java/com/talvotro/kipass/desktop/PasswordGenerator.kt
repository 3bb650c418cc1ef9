package com.talvotro.kipass.desktop

import java.security.SecureRandom

/**
 * Cryptographically-random password generator. The character set comes from the classes of a
 * [PasswordComplexity] level; at least one character is forced from each class. Uses [SecureRandom].
 */
object PasswordGenerator {
    private val rng = SecureRandom()

    private fun <T> List<T>.rand(): T = this[rng.nextInt(size)]

    /**
     * Generate a password at a [complexity] level (see [PasswordComplexity]). Higher levels enable
     * more character classes.
     */
    fun generate(length: Int = 20, complexity: Int = 3): String {
        val classes = PasswordComplexity.classes(complexity)
        val all = classes.joinToString("")
        // One character per class comes first; when length is smaller than the class count, the
        // result is longer than length.
        val chars = classes.map { it[rng.nextInt(it.length)] }.toMutableList() // guarantee ≥1 of every class
        // Remaining characters come from the joined set, so classes with more characters are
        // picked more often.
        while (chars.size < length) chars.add(all[rng.nextInt(all.length)])
        // Shuffling moves the forced characters away from the start, where they would otherwise
        // always sit in class order.
        for (i in chars.indices.reversed()) {                 // Fisher–Yates shuffle
            val j = rng.nextInt(i + 1)
            val tmp = chars[i]; chars[i] = chars[j]; chars[j] = tmp
        }
        return chars.joinToString("")
    }
}
