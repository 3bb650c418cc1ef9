package com.talvotro.kipass.kdbx

// ---------------------------------------------------------------------------
// Bulk entry normalization — pure data transform. Every mutation goes
// through the entry setters.
// ---------------------------------------------------------------------------

/**
 * Title-case a string per space-separated word: uppercase the first letter
 * of each word that has no uppercase character already. Leaves acronyms /
 * brand names ("GitHub", "PayPal", "iCloud", "AWS") untouched.
 */
fun titleCased(s: String): String =
    s.split(" ").joinToString(" ") { word ->
        if (word.isEmpty() || word.any { it.isUpperCase() }) {
            word
        } else {
            // Only the first letter is raised, so a word like "(bank" becomes "(Bank"; a word with
            // no letter stays as is.
            val i = word.indexOfFirst { it.isLetter() }
            if (i < 0) word else word.substring(0, i) + word[i].uppercaseChar() + word.substring(i + 1)
        }
    }

/** Collapse internal runs of spaces to single spaces and trim ends. */
private fun tidyWhitespace(s: String): String = s.split(" ").filter { it.isNotEmpty() }.joinToString(" ").trim()

/**
 * Apply the selected [opts] to every entry, skipping anything already in
 * the recycle bin. Returns per-transform tallies. Only the title, username
 * and URL are trimmed, never the password.
 */
fun KdbxDatabase.normalizeEntries(opts: EntryNormalizationOptions): EntryNormalizationResult {
    val r = EntryNormalizationResult()
    if (opts.isEmpty) return r

    for (entry in allEntries(this)) {
        if (isInRecycleBin(entry)) continue
        var changed = false

        // 1. Titles: tidy whitespace and/or title-case.
        val oldTitle = entry.title
        var newTitle = oldTitle
        if (opts.trimWhitespace) {
            newTitle = tidyWhitespace(newTitle)
        }
        if (opts.titleCase) {
            newTitle = titleCased(newTitle)
        }
        if (newTitle != oldTitle) {
            entry.title = newTitle
            // Only counted when title-casing itself would alter the original title.
            if (opts.titleCase && titleCased(oldTitle) != oldTitle) {
                r.titlesChanged++
            }
            changed = true
        }

        // 2. Stray whitespace on username + URL (password untouched).
        if (opts.trimWhitespace) {
            val oldUser = entry.username
            val newUser = oldUser.trim()
            if (newUser != oldUser) {
                entry.username = newUser
                r.whitespaceTrimmed++
                changed = true
            }
            val oldUrl = entry.url
            val newUrl = oldUrl.trim()
            if (newUrl != oldUrl) {
                entry.url = newUrl
                r.whitespaceTrimmed++
                changed = true
            }
        }

        // 3. URLs without a protocol → prepend https://.
        if (opts.addHttpsToUrls) {
            // With trimming off, the stored URL may keep its outer spaces; once this branch fires
            // they are dropped, since the trimmed form is what gets written back.
            val url = entry.url.trim()
            if (url.isNotEmpty() &&
                !url.contains("://") &&
                !url.startsWith("mailto:") &&
                (url.contains(".") || url.startsWith("localhost"))
            ) {
                entry.url = "https://$url"
                r.urlsFixed++
                changed = true
            }
        }

        // 4. Empty / whitespace-only custom fields → remove the field.
        if (opts.removeEmptyFields) {
            for (f in entry.customFields) {
                // Any value that trims to empty counts, so a field holding only spaces is removed
                // as well.
                if (f.value.trim().isEmpty()) {
                    entry.removeField(f.key)
                    r.emptyFieldsRemoved++
                    changed = true
                }
            }
        }

        // The entry is touched once however many steps changed it, and entriesChanged counts
        // entries, not edits.
        if (changed) {
            entry.touch()
            r.entriesChanged++
        }
    }
    return r
}
