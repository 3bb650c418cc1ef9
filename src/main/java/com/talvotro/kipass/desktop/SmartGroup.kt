package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.attachments
import com.talvotro.kipass.kdbx.hasPasskey
import java.util.Locale
import kotlin.text.RegexOption

/**
 * Smart groups: a group whose membership is a live saved search instead of stored entries.
 *
 * The group's `Notes` field holds the query. A group is "smart" when it has NO subgroups and NO
 * entries **and** its Notes field is non-blank.
 *
 * The query is evaluated live against whatever entries it is given, so the result set updates as
 * entries change.
 */
object SmartGroup {
    /** Empty group (no subgroups, no entries) with non-blank Notes. */
    fun isSmart(g: KdbxGroup): Boolean =
        g.subgroups.isEmpty() && g.entries.isEmpty() && g.notes.isNotBlank()

    /** The saved query text (the group's Notes, trimmed). */
    fun query(g: KdbxGroup): String = g.notes.trim()

    /** Entries of [all] that match [g]'s query. */
    fun matches(g: KdbxGroup, all: List<KdbxEntry>, db: KdbxDatabase? = null): List<KdbxEntry> {
        val q = query(g)
        return all.filter { e -> matchesQuery(e, q, db) }
    }

    // -- minimal query evaluator --

    private data class Token(val term: String, val negate: Boolean)

    /**
     * The most characters the regex matcher may read from one subject. Backtracking patterns can
     * take exponential time; once the budget is spent the match is treated as a failure.
     */
    private const val MatchStepBudget = 1_000_000

    /**
     * Counts every character the matcher reads; once the budget is spent, get throws, and
     * String.match turns that into no match.
     */
    private class BudgetedChars(private val s: String, private var left: Int = MatchStepBudget) : CharSequence {
        override val length: Int get() = s.length
        override fun get(index: Int): Char {
            if (--left < 0) throw IllegalStateException()
            return s[index]
        }
        override fun subSequence(startIndex: Int, endIndex: Int) = s.subSequence(startIndex, endIndex)
        /**
         * The raw string comes back here, so reads made through it are not counted against the
         * budget.
         */
        override fun toString() = s
    }

    /**
     * Every token must hold, and a negated token passes only when its term does not match. An
     * empty query gives no tokens and matches every entry.
     */
    fun matchesQuery(e: KdbxEntry, query: String, db: KdbxDatabase? = null): Boolean =
        tokenize(query).all { (matchTerm(e, it.term, db)) != it.negate }

    /** Whitespace-separated terms; a `"..."` run keeps spaces inside one term. */
    private fun tokenize(q: String): List<Token> {
        val out = ArrayList<Token>()
        val cur = StringBuilder()
        var inQuote = false
        for (c in q) {
            when {
                // Quote characters only toggle the mode and are dropped from the term; an unclosed
                // quote runs to the end of the query.
                c == '"' -> inQuote = !inQuote
                // Only the space character splits terms; tabs stay inside a term.
                c == ' ' && !inQuote -> {
                    if (cur.isNotEmpty()) { out.add(makeToken(cur.toString())); cur.clear() }
                }
                else -> cur.append(c)
            }
        }
        if (cur.isNotEmpty()) out.add(makeToken(cur.toString()))
        return out
    }

    /**
     * A lone "-" gives an empty term, which matches every entry, so its negation matches none.
     */
    private fun makeToken(raw: String): Token =
        if (raw.firstOrNull() == '-' || raw.firstOrNull() == '!') Token(raw.substring(1), true) else Token(raw, false)

    /**
     * A term is `field:value` (field = title|user|pass|url|group|totp|uuid|notes|tags|attachment|
     * custom-key|is) or a bare word matched against title/user/notes/tags/urls/custom fields.
     */
    private fun matchTerm(e: KdbxEntry, term: String, db: KdbxDatabase? = null): Boolean {
        val colon = term.indexOf(':')
        // colon > 0, so a term starting with ':' is searched as a bare word.
        if (colon > 0) {
            val field = term.substring(0, colon).lowercase(Locale.ROOT)
            val value = term.substring(colon + 1)
            return when (field) {
                "title", "name" -> e.title.match(value)
                "user", "username" -> e.username.match(value)
                "pass", "password" -> e.password.match(value)
                "url" -> e.allURLs.any { it.match(value) }
                "group" -> if (value.contains('/')) e.groupPath.joinToString("/").match(value)
                           else e.groupPath.any { it.match(value) }
                "notes", "note" -> e.notes.match(value)
                "totp", "otp" -> e.stringField("otp").match(value)
                "uuid" -> e.uuid.match(value)
                "tags", "tag" -> e.tagList.any { t -> t.match(value) }
                "attachment" -> e.attachmentNames.any { it.match(value) }
                "is" -> matchStatus(e, value.lowercase(Locale.ROOT), db)
                else -> e.stringField(term.substring(0, colon)).match(value)
            }
        }
        val hay = ArrayList<String>(8)
        hay.add(e.title); hay.add(e.username); hay.add(e.notes)
        hay.addAll(e.tagList); hay.addAll(e.allURLs)
        e.customFields.forEach { f -> hay.add(f.key); hay.add(f.value) }
        return hay.any { it.match(term) }
    }

    /** Large = the summed size of an entry's attachments exceeds this many bytes. */
    private const val LARGE_ATTACHMENT_THRESHOLD = 100 * 1024

    private fun matchStatus(e: KdbxEntry, status: String, db: KdbxDatabase? = null): Boolean = when (status) {
        "expired" -> e.isExpired
        "weak" -> e.password.isNotEmpty() && e.password.length < 8
        "passkey" -> e.hasPasskey
        "otp", "totp" -> e.stringField("otp").isNotEmpty()
        "large" -> (db?.attachments(e)?.sumOf { it.data.size } ?: 0) > LARGE_ATTACHMENT_THRESHOLD
        else -> false
    }

    private fun String.match(value: String): Boolean {
        val rx = regex(value)
        return if (rx != null) runCatching { rx.containsMatchIn(BudgetedChars(this)) }.getOrDefault(false)
               else wildcardMatch(this, value)
    }

    /**
     * Only a value wrapped in slashes, like "/^a.c$/", is a regex. An invalid pattern returns
     * null, so the raw value is wildcard-matched instead.
     */
    private fun regex(value: String): Regex? =
        if (value.length >= 2 && value.startsWith("/") && value.endsWith("/"))
            runCatching {
                Regex(value.substring(1, value.length - 1), RegexOption.IGNORE_CASE)
            }.getOrNull()
        else null

    /**
     * Case-insensitive wildcard matching. A lone `*` matches any non-empty text; otherwise the
     * `*`-separated segments must occur in order, with `?` matching any one character. Without
     * a `*` the pattern is a plain substring.
     */
    private fun wildcardMatch(text: String, pattern: String): Boolean {
        if (pattern == "*") return text.isNotEmpty()
        if (pattern.isEmpty()) return true
        val t = text.lowercase(Locale.ROOT)
        val p = pattern.lowercase(Locale.ROOT)
        // Example: "g?t" is found in "target" at index 3, since '?' matches the 'e'.
        if ('*' !in p) return findSegment(p, t, 0) >= 0
        var from = 0
        for (seg in p.split('*')) {
            if (seg.isEmpty()) continue
            val found = findSegment(seg, t, from)
            if (found < 0) return false
            // The next segment must start after this one ends, so "a*b" needs a 'b' somewhere
            // after the 'a'.
            from = found + seg.length
        }
        return true
    }

    /** Index of the first occurrence of a `?`-aware segment at or after [from], or -1. */
    private fun findSegment(seg: String, text: String, from: Int): Int {
        if (seg.isEmpty()) return from
        val last = text.length - seg.length
        // When the segment is longer than the text, last is negative and the range is empty,
        // giving -1.
        for (start in from..last) {
            var ok = true
            for (i in seg.indices) {
                if (seg[i] != '?' && seg[i] != text[start + i]) { ok = false; break }
            }
            if (ok) return start
        }
        return -1
    }
}
