package com.talvotro.kipass.desktop

import java.security.SecureRandom
import java.util.HashMap
import kotlin.io.useLines

/** Diceware passphrase generator with per-language word lists. */
object Diceware {
    private val rng = SecureRandom()
    private val cache = HashMap<DicewareLanguage, List<String>>()

    /**
     * Loaded lazily once per language; a missing resource caches an empty list, so later calls
     * keep returning empty.
     */
    private fun words(language: DicewareLanguage): List<String> = cache.getOrPut(language) {
        javaClass.getResourceAsStream(language.resource)?.bufferedReader()?.useLines { seq ->
            seq.map { it.trim() }.filter { it.isNotEmpty() }.toList()
        } ?: emptyList()
    }

    fun size(language: DicewareLanguage = DicewareLanguage.EN) = words(language).size

    fun generate(
        wordCount: Int = 5,
        separator: String = "-",
        capitalize: Boolean = false,
        appendNumber: Boolean = false,
        language: DicewareLanguage = DicewareLanguage.EN,
    ): String {
        val list = words(language)
        // With no word list the result is an empty string rather than an error.
        if (list.isEmpty()) return ""
        val n = wordCount.coerceAtLeast(1)
        val parts = (0 until n).map { i ->
            var w = list[rng.nextInt(list.size)]
            if (capitalize && w.isNotEmpty()) w = w[0].uppercase() + w.substring(1)
            w
        }
        var result = parts.joinToString(separator)
        // Appends a single digit from 0 to 9 directly after the last word, with no separator.
        if (appendNumber) result += rng.nextInt(10)
        return result
    }
}
