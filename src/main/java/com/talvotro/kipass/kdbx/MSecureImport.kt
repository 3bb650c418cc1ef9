package com.talvotro.kipass.kdbx

import java.util.Locale

/**
 * Detects and imports the mSecure CSV export, which has a variable number of columns
 * *per template type*.
 *
 * Layout: `Group, Type, Title, Notes, Field, Field, …`
 *   - Group: group name -> sub-group of the target group, created once per name.
 *   - Type:  "Login", "Credit Card", "Identity", … (the mSecure template name).
 *   - Title: the entry's name.
 *   - Notes: free-text Notes.
 *   - Field…: the template's fields. For a Login that's `Website, Username, Password`;
 *     other templates vary, so their non-blank fields are folded into the notes so no
 *     value is lost.
 */
object MSecureImport {

    /** The mSecure template names. Only used for [looksLike]. */
    private val KNOWN_TYPES = setOf(
        "login", "web logins", "credit card", "bank account", "note", "email account", "identity",
        "membership", "social security", "insurance", "frequent flyer", "car", "combination",
        "calling card", "clothes size", "voice mail", "prescription",
    )

    /** True when at least half of the first rows (with 3+ columns) have a known mSecure type. */
    fun looksLike(rows: List<List<String>>): Boolean {
        // Only the first 6 rows are sampled, and rows with under 3 columns are ignored.
        val sample = rows.take(6).filter { it.size >= 3 }
        if (sample.isEmpty()) return false
        // The column 1 type is lowercased and trimmed before lookup. The threshold rounds up: 5
        // sampled rows need 3 hits, and 6 need 3.
        return sample.count { row ->
            KNOWN_TYPES.contains(row.getOrNull(1).orEmpty().lowercase(Locale.ROOT).trim())
        } >= (sample.size + 1) / 2
    }

    fun importCsv(rows: List<List<String>>, into: KdbxGroup): CSVImport.Result {
        var imported = 0
        var skipped = 0
        // Groups are cached by their trimmed name, case-sensitive, so each distinct name creates
        // one sub-group.
        val folders = HashMap<String, KdbxGroup>()
        for (row in rows) {
            // Require the three fixed columns; a shorter row isn't a real record.
            if (row.size < 3) { skipped++; continue }
            val groupName = row[0].trim()
            val type = row[1].trim()
            val title = row[2].trim()
            val notes = row.getOrNull(3)?.trim().orEmpty()
            // Columns from index 4 onward are the template fields. Their meaning depends on the
            // type.
            val fields = if (row.size > 4) row.drop(4) else emptyList()

            val parent = if (groupName.isEmpty()) into
            else folders.getOrPut(groupName) { into.addGroup(groupName) }

            var user = ""
            var pass = ""
            var url = ""
            val label = ArrayList<String>()
            // Only Login-type rows map fields 0, 1 and 2 to URL, username and password. Other
            // types keep these empty.
            if (type.equals("login", true) || type.equals("web logins", true)) {
                url = fields.getOrNull(0)?.trim().orEmpty()
                user = fields.getOrNull(1)?.trim().orEmpty()
                pass = fields.getOrNull(2)?.trim().orEmpty()
                // Any further Login columns go in the notes.
                fields.drop(3).forEach { if (it.isNotBlank()) label.add(it.trim()) }
            } else {
                // Keep every non-blank field value, in order.
                fields.forEach { if (it.isNotBlank()) label.add(it.trim()) }
            }
            // Original notes come first, then the leftover field values, one per line. The outer
            // trim removes the trailing newline.
            val finalNotes = buildString {
                if (notes.isNotEmpty()) append(notes).append('\n')
                label.forEach { append(it).append('\n') }
            }.trim()

            // A row whose title, username, password and notes are all empty is counted as skipped.
            // The URL alone does not keep it.
            if (title.isEmpty() && user.isEmpty() && pass.isEmpty() && finalNotes.isEmpty()) {
                skipped++; continue
            }
            // A missing title falls back to the URL, then to "—", so the entry name is never
            // empty.
            val entry = parent.addEntry(title.ifEmpty { url.ifEmpty { "—" } }, user, pass)
            if (url.isNotEmpty()) entry.url = url
            if (finalNotes.isNotEmpty()) entry.notes = finalNotes
            if (type.isNotEmpty()) entry.tags = type   // keep the mSecure template type as a tag
            imported++
        }
        return CSVImport.Result(imported, skipped)
    }
}
