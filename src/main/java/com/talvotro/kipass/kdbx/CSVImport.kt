/*
 * Reads CSV password exports and adds their rows as entries under a given KdbxGroup. The text is
 * split into rows by parse, header names are mapped to canonical keys by mapHeaders, and
 * detectDialect names the source from the header. importCsv then walks the data rows, chooses or
 * creates a subgroup from the folder column, and fills each entry's fields, with extra handling
 * for LastPass folders and secure notes. Groups created during one call are cached by folder path,
 * so later rows reuse them.
 */
package com.talvotro.kipass.kdbx

import java.net.URLEncoder

/** Shared CSV parser + import into a parent KdbxGroup. */
object CSVImport {
    /**
     * Counts of data rows added as entries and data rows left out; folder-placeholder rows count
     * as neither.
     */
    data class Result(val imported: Int, val skipped: Int)

    /** Further header rows recognised as the app's own export. */
    private val OTHER_OWN_EXPORT_HEADERS = listOf(
        listOf("Group", "Title", "Username", "Password", "URL", "Notes", "TOTP"),
        listOf("Title", "Username", "Password", "URL", "Notes", "TOTP")
    )

    /** Import a CSV into group [into], creating subgroups for the `folder` column. */
    fun importCsv(text: String, into: KdbxGroup): Result {
        /**
         * Drops a leading byte-order mark so the first header cell still matches its name.
         */
        val stripped = if (text.startsWith("\uFEFF")) text.substring(1) else text
        val rows = parse(stripped)
        /**
         * With no rows or only a header nothing is imported: zero rows gives (0, 0), one row also
         * gives (0, 0).
         */
        if (rows.size <= 1) return Result(0, maxOf(0, rows.size - 1))
        val map = mapHeaders(rows[0])
        /**
         * Without a title, username or password column, every data row counts as skipped.
         */
        if (map["password"] == null && map["username"] == null && map["title"] == null)
            return Result(0, rows.size - 1)
        val header = rows[0].map { it.trim() }
        // Only the app's own export round-trips the formula-guard apostrophe; foreign CSVs
        // must be stored verbatim (a real leading "'" is a legitimate password character).
        val ownExport = header == DatabaseExport.exportHeader || header in OTHER_OWN_EXPORT_HEADERS
        /**
         * The LastPass dialect turns on nested folder paths, folder-placeholder rows and
         * secure-note parsing below.
         */
        val lastPass = detectDialect(rows[0]) == "LastPass"

        var imported = 0
        var skipped = 0
        /**
         * Maps folder strings and path prefixes to groups made in this call, so repeated folders
         * share one group.
         */
        val created = HashMap<String, KdbxGroup>()
        for (row in rows.drop(1)) {
            // Returns "" when the column is absent or the row is shorter than the header.
            fun f(key: String) = if (ownExport) {
                map[key]?.takeIf { it < row.size }?.let { unescapeFormulaGuard(row[it]) } ?: ""
            } else map[key]?.takeIf { it < row.size }?.let { row[it] } ?: ""
            val title = f("title"); val username = f("username"); val password = f("password")
            val isSecureNote = f("url").equals("http://sn", ignoreCase = true)
            val url = if (isSecureNote) "" else f("url")
            val notes = f("notes"); val totp = f("totp"); val tags = f("tags")
            val cardNumber = f("card_number"); val cardCvv = f("card_cvv")
            val cardExpiry = f("card_expiry"); val username2 = f("username2")
            val username3 = f("username3")
            val cardHit = cardNumber.isNotEmpty() || cardCvv.isNotEmpty() || cardExpiry.isNotEmpty()
            // Notes, tags or TOTP alone do not keep a row; it needs a title, username, password,
            // URL or a card field.
            if (title.isEmpty() && username.isEmpty() && password.isEmpty() && url.isEmpty() && !cardHit) {
                skipped += 1; continue
            }
            // Folder-placeholder rows are directories, not entries.
            val folderRow = lastPass && url.equals("http://group", ignoreCase = true)
                && username.isEmpty() && password.isEmpty() && notes.isEmpty()
            val folder = f("folder").trim()
            // The group is resolved before the folder-row check, so a LastPass placeholder row
            // still creates its folder even though it adds no entry.
            val target: KdbxGroup = when {
                folder.isEmpty() -> into
                lastPass -> created[folder] ?: run {
                    // LastPass folders use backslash-separated paths; build each level so a
                    // child lands beneath its parent instead of under the importing group.
                    var parent: KdbxGroup = into
                    var path = ""
                    // For "Work\Email" this reuses or adds "Work" under the importing group, then
                    // "Email" under "Work", caching the keys "Work" and "Work\Email".
                    folder.split('\\').map { it.trim() }.filter { it.isNotEmpty() }.forEach { seg ->
                        path = if (path.isEmpty()) seg else "$path\\$seg"
                        parent = created[path] ?: parent.addGroup(seg).also { created[path] = it }
                    }
                    // Also caches the untrimmed folder string, so the next row with the same text
                    // skips the walk.
                    created[folder] = parent
                    parent
                }
                else -> created[folder] ?: into.addGroup(folder).also { created[folder] = it }
            }
            if (folderRow) continue
            // The title falls back to username, then URL, then a dash.
            val entryTitle = title.ifEmpty { username.ifEmpty { url.ifEmpty { "—" } } }
            val e = target.addEntry(entryTitle, username, password)
            if (url.isNotEmpty()) e.url = url
            if (notes.isNotEmpty()) e.notes = notes
            // LastPass Secure Notes carry a structured "NoteType:" payload in the notes.
            if (lastPass && isSecureNote && notes.startsWith("NoteType:")) {
                LastPassSecureNote.apply(notes, e)
            }
            if (tags.isNotEmpty()) e.tags = tags
            // Bare secrets are turned into an otpauth URI labelled with the entry title and stored
            // as a protected field.
            if (totp.isNotEmpty()) e.setStringField("otp", normalizeTotp(totp, entryTitle), protect = true)
            if (username2.isNotEmpty()) e.setStringField("Username 2", username2, protect = false)
            if (username3.isNotEmpty()) e.setStringField("Username 3", username3, protect = false)
            if (cardNumber.isNotEmpty()) e.setStringField("Card Number", cardNumber, protect = true)
            if (cardCvv.isNotEmpty()) e.setStringField("CVV", cardCvv, protect = true)
            if (cardExpiry.isNotEmpty()) e.setStringField("Expiration", cardExpiry, protect = false)
            imported += 1
        }
        return Result(imported, skipped)
    }

    /**
     * Removes the apostrophe only when it precedes a formula-trigger character: "'=SUM" becomes
     * "=SUM", while "'abc" and a lone "'" stay as they are.
     */
    private fun unescapeFormulaGuard(raw: String): String {
        if (raw.length >= 2 && raw[0] == '\'') {
            val c = raw[1]
            if (c == '=' || c == '+' || c == '-' || c == '@' || c == '\t' || c == '\r') {
                return raw.substring(1)
            }
        }
        return raw
    }

    private fun normalizeTotp(value: String, title: String): String {
        val v = value.trim()
        if (v.lowercase().startsWith("otpauth://")) return v
        val secret = v.replace(" ", "")
        val name = URLEncoder.encode(title, "UTF-8")
        return "otpauth://totp/$name?secret=$secret"
    }

    private fun mapHeaders(header: List<String>): Map<String, Int> {
        val m = HashMap<String, Int>()
        for ((i, h0) in header.withIndex()) {
            // Matching ignores case and surrounding spaces; unknown headers map to nothing.
            val h = h0.lowercase().trim()
            val key = when (h) {
                "name", "title", "account", "entry", "item", "login name" -> "title"
                "url", "web site", "website", "hostname", "uri", "link",
                "web address", "login_uri", "sign-in url" -> "url"
                "username", "user name", "user", "email", "e-mail",
                "email address", "e-mail address", "login_username", "login" -> "username"
                "password", "passwd", "pass", "login_password" -> "password"
                "notes", "note", "comment", "comments", "extra", "description" -> "notes"
                "totp", "otpauth", "otpsecret", "otp", "onetimepassword",
                "one-time password", "totp secret", "otp secret",
                "otpauth url", "verification code", "login_totp" -> "totp"
                "folder", "group", "category", "grouping", "collection", "vault" -> "folder"
                "tags", "tag", "labels" -> "tags"
                "username2" -> "username2"
                "username3" -> "username3"
                "card number", "cardnumber", "card_number" -> "card_number"
                "security code", "cvv", "cvc", "cvv2", "card verification value" -> "card_cvv"
                // Spellings of the card expiry column.
                "expiration", "expiration date", "expiry", "expiry date",
                "expirydate", "exp date" -> "card_expiry"
                else -> null
            }
            // When several columns map to the same key, the leftmost one wins.
            if (key != null && key !in m) m[key] = i
        }
        return m
    }

    /** RFC-4180-ish parser: quoted fields, embedded commas/newlines, "" escapes. */
    fun parse(text: String): List<List<String>> {
        val rows = ArrayList<List<String>>()
        var row = ArrayList<String>()
        val field = StringBuilder()
        var inQuotes = false
        var i = 0
        val n = text.length
        while (i < n) {
            val c = text[i]
            when {
                inQuotes -> when {
                    // Inside quotes a doubled quote yields one literal quote character.
                    c == '"' && i + 1 < n && text[i + 1] == '"' -> { field.append('"'); i += 2 }
                    c == '"' -> { inQuotes = false; i += 1 }
                    else -> { field.append(c); i += 1 }
                }
                c == '"' -> { inQuotes = true; i += 1 }
                c == ',' -> { row.add(field.toString()); field.setLength(0); i += 1 }
                // A newline outside quotes ends the current field and row; inside quotes it stays
                // in the field.
                c == '\n' -> { row.add(field.toString()); rows.add(row); row = ArrayList(); field.setLength(0); i += 1 }
                // A carriage return outside quotes is dropped, so CRLF line endings behave like
                // LF.
                c == '\r' -> { i += 1 }
                else -> { field.append(c); i += 1 }
            }
        }
        // Flushes a last row that has no trailing newline; after a final newline nothing is
        // pending, so no empty row is added.
        if (field.isNotEmpty() || row.isNotEmpty()) { row.add(field.toString()); rows.add(row) }
        return rows
    }

    /** Name a CSV's export dialect from its header row. */
    fun detectDialect(header: List<String>): String? {
        // Tests run in order and the first match wins; a header with both "otpsecret" and
        // "grouping"/"extra" is reported as Dashlane.
        val h = header.map { it.lowercase().trim() }.toSet()
        if ("httprealm" in h || "formactionorigin" in h) return "Firefox"
        if ("otpsecret" in h || hasAllKeys(h, "username2", "url")) return "Dashlane"
        if ("grouping" in h && "extra" in h) return "LastPass"
        if ("cardnumber" in h ||
            ("folder" in h && ("cvc" in h || "cvv" in h))) return "NordPass"
        if (hasAllKeys(h, "account", "login name", "web site")) return "KeePass 2"
        if ("archived" in h && "title" in h) return "1Password"
        // Compares the exact column order without trimming, unlike the set-based checks.
        if (header.map { it.lowercase() } == listOf("name", "url", "username", "password", "note")) return "Chrome / Google"
        if (hasAllKeys(h, "title", "url", "username", "password") &&
            ("otpauth" in h || "notes" in h)) return "Apple Passwords"
        return null
    }

    /**
     * True only if every given key is in the header set.
     */
    private fun hasAllKeys(h: Set<String>, vararg keys: String) = keys.all { it in h }
}
