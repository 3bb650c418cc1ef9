package com.talvotro.kipass.desktop

import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min

/** Outil de décision : force d'un mot de passe (0..4, logique zxcvbn). */
object PasswordStrengthEvaluator {

    /** Score 0..4 : < 10 bits = très faible ... >= 33 bits = excellent. */
    fun evaluate(password: String): Int {
        if (password.isEmpty()) return 0
        // Patterns are matched on the lowercase form, while the charset is measured on the
        // original case.
        val s = password.lowercase()
        val chars = s.toCharArray()

        var charset = 0
        if (password.any { it.isLowerCase() }) charset += 26
        if (password.any { it.isUpperCase() }) charset += 26
        if (password.any { it.isDigit() }) charset += 10
        if (password.any { !it.isLetterOrDigit() }) charset += 33

        // Charset has a floor of 2 so each character costs at least 1 bit: lowercase only gives 26
        // and log2(26) ≈ 4.7 bits per character.
        val perChar = log2(max(charset, 2).toDouble())
        var bits = 0.0
        var i = 0
        while (i < chars.size) {
            val pair = longestPattern(chars, i, perChar)
            bits += pair.second
            // The walk always advances by at least one character, so the loop ends even when no
            // pattern matches.
            i += max(1, pair.first)
        }
        // léger bonus pour la variété de casse
        if (password.any { it.isUpperCase() } && password.any { it.isLowerCase() }) bits += 1
        return scoreOf(bits)
    }

    private fun scoreOf(bits: Double): Int = when {
        bits < 10 -> 0
        bits < 20 -> 1
        bits < 27 -> 2
        bits < 33 -> 3
        else -> 4
    }

    /** Segment le plus long (longueur, coût en bits) à la position i. */
    private fun longestPattern(chars: CharArray, i: Int, perChar: Double): Pair<Int, Double> {
        var best = 1 to perChar
        // A longer segment always wins; at equal length the cheaper one wins, so the password is
        // priced at its weakest reading.
        fun pick(a: Pair<Int, Double>, b: Pair<Int, Double>) =
            when {
                b.first > a.first -> b
                b.first == a.first && b.second < a.second -> b
                else -> a
            }

        // 1) dictionnaire populaire + diceware (de la plus longue à la plus courte)
        dictionaryMatch(chars, i)?.let { best = pick(best, it) }

        // 2) répétitions ("aaaa")
        var r = i + 1
        while (r < chars.size && chars[r] == chars[i]) r++
        if (r - i >= 3) best = pick(best, (r - i) to (3 + log2((r - i).toDouble())))

        // 3) séquences ("abcd" / "9876")
        for (step in intArrayOf(1, -1)) {
            var k = i + 1
            // Each character must be exactly one code point above, or below, the previous one, so
            // "abc" and "321" match and "ace" does not.
            while (k < chars.size && chars[k] - chars[k - 1] == step) k++
            if (k - i >= 3) best = pick(best, (k - i) to (3.5 + log2((k - i).toDouble())))
        }

        // 4) rangées du clavier ("qwert")
        for (row in keyboardRows) {
            val run = keyboardRun(row, chars, i)
            if (run >= 3) best = pick(best, run to (4.5 + log2(run.toDouble())))
        }

        // 5) dates plausibles ("1987")
        if (i + 4 <= chars.size && chars[i].isDigit()) {
            val y = String(chars, i, 4).toIntOrNull()
            // Any four digits between 1900 and 2099 count as a year, at a fixed cost of 7.6 bits.
            if (y != null && y in 1900..2099) best = pick(best, 4 to 7.6)
        }
        return best
    }

    /** Plus long mot du dictionnaire/diceware commençant à i (>= 3 lettres, ou 2 idéogrammes). */
    private fun dictionaryMatch(chars: CharArray, i: Int): Pair<Int, Double>? {
        // Candidates are capped at 24 characters and tried longest first, so the first hit is the
        // longest word starting at i; two-character candidates are tried only when both are CJK.
        val maxLen = min(chars.size - i, 24)
        if (maxLen < 2) return null
        for (len in maxLen downTo 2) {
            // les mots très courts (2 lettres) ne comptent que s'ils sont des idéogrammes
            if (len < 3 && !isAllCjk(String(chars, i, len))) continue
            val sub = String(chars, i, len)
            val rank = commonRank[sub]
            // The cost is log2 of the word's rank with a floor of 1 bit: rank 1024 costs 10 bits,
            // and ranks 1 and 2 both cost 1 bit.
            if (rank != null) return len to max(1.0, log2(rank.toDouble()))
            if (sub in dicewareWords) return len to DICEWARE_WORD_BITS
        }
        return null
    }

    private fun isAllCjk(s: CharSequence): Boolean {
        if (s.isEmpty()) return false
        for (c in s) {
            val o = c.code
            val cjk = (o in 0x4E00 until 0xA000) || (o in 0x3040 until 0x3100) || (o in 0xAC00 until 0xD7B0)
            if (!cjk) return false
        }
        return true
    }

    /** Longueur du plus long factor de `row` (dans un sens) commençant à i. */
    private fun keyboardRun(row: String, chars: CharArray, from: Int): Int {
        var pos = row.indexOf(chars[from])
        if (pos < 0) return 0
        var len = 1
        var dir = 0
        var k = from + 1
        while (k < chars.size) {
            val n = row.indexOf(chars[k])
            if (n < 0) break
            val d = n - pos
            if (d == 1 || d == -1) {
                // The first step fixes the direction, and a reversal ends the run, so "qwq" stops
                // at length 2.
                if (dir == 0) dir = d else if (d != dir) break
                pos = n; len++; k++
            } else break
        }
        return len
    }

    /** n-ième mot le plus fréquent d'une langue ≈ log2(n Zipf) bits. */
    private val commonRank: Map<String, Int> by lazy {
        val map = HashMap<String, Int>()
        // A missing or unreadable resource leaves the map empty instead of throwing, so only the
        // curated words are detected.
        runCatching {
            javaClass.getResourceAsStream("/common_passwords.txt")?.bufferedReader()
                ?.useLines { lines ->
                    var rank = 1
                    for (line in lines) {
                        val w = line.trim()
                        // The rank still advances on blank and duplicate lines, so each word keeps
                        // the rank of its line number; only the first occurrence of a word is
                        // kept.
                        if (w.isNotEmpty() && w !in map) map[w] = rank
                        rank++
                    }
                }
        }
        // classiques ajoutés à la main : traités comme rang 1, toujours détectés
        for (w in curated) if (w !in map) map[w] = 1
        map
    }

    /** Classiques toujours détectés, en plus de `common_passwords.txt`. */
    private val curated = listOf(
        // FR / DE / ES
        "motdepasse", "passwort", "contrase\u00f1a", "azerty", "azertyuiop", "bonjour", "soleil", "jetaime", "coucou", "chocolat",
        // EN
        "password", "iloveyou",
    )

    /** Modèle uniforme du diceware : coût fixe en bits par mot reconnu. */
    private const val DICEWARE_WORD_BITS = 12.925

    /** Mots + prénoms de la bibliothèque diceware : union de toutes les langues + names.txt. */
    private val dicewareWords: Set<String> by lazy {
        val set = HashSet<String>()
        DicewareLanguage.values().forEach { loadWords(set, it.resource) }
        loadWords(set, "/names.txt")
        set
    }

    /** Charge une wordlist (mots de 3+ caractères, ou 2 idéogrammes). */
    private fun loadWords(set: MutableSet<String>, path: String) {
        runCatching {
            javaClass.getResourceAsStream(path)?.bufferedReader()?.useLines { lines ->
                for (line in lines) {
                    val w = line.trim()
                    // This filter uses the same 3-letter or 2-CJK rule as dictionaryMatch, so
                    // entries it drops could never match anyway.
                    if (w.length >= 3 || (w.length == 2 && isAllCjk(w))) set.add(w)
                }
            }
        }
    }

    private val keyboardRows = listOf("qwertyuiop", "asdfghjkl", "zxcvbnm", "azertyuiop", "1234567890")
}
