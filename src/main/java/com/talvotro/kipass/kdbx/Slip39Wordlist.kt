package com.talvotro.kipass.kdbx

/**
 * The standard SLIP-0039 English word list (1024 words, "academic" to "zero"), read once from
 * the `/slip39_wordlist.txt` resource, one word per line. A missing or short resource fails
 * loudly: every word's position is part of the share encoding.
 */
internal val slip39Wordlist: List<String> by lazy {
    val stream = Slip39::class.java.getResourceAsStream("/slip39_wordlist.txt")
    val words = stream?.bufferedReader(Charsets.UTF_8)?.useLines { seq ->
        seq.map { it.trim() }.filter { it.isNotEmpty() }.toList()
    } ?: error("slip39_wordlist.txt resource missing")
    check(words.size == 1024) { "slip39_wordlist.txt holds ${words.size} words, expected 1024" }
    words
}

/** Word → its 10-bit index in [slip39Wordlist]. */
internal val slip39WordIndex: Map<String, Int> by lazy {
    slip39Wordlist.withIndex().associate { (i, w) -> w to i }
}
