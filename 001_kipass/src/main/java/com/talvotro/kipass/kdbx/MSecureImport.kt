package com.talvotro.kipass.kdbx

/**
 * Import of m-Secure "myCSVData" exports, which need schema-aware
 * handling a generic CSV mapping can't do.
 *
 * Header is `group,type,name,note,<fields…>`. We recognise the layout by
 * the type column: a `group` column followed by a fixed item-type value.
 * `Login`/`Web Logins` carry url, username and password as the first
 * fields, read positionally so blank slots still land on the right
 * entry field.
 *
 * m-Secure's custom `group` maps to a KDBX folder (not a tag), created
 * directly under the destination group.
 *
 * Other item types (card, bank, identity, …) import with all their
 * non-blank fields in the notes and the item type as tag, so nothing the
 * user entered is lost.
 */
object MSecureImport {

    /** Quick sniff: does this look like an m-Secure myCSVData file? */
    fun looksLike(rows: List<List<String>>): Boolean {
        // Rows with fewer than three cells can't hold group, type and name, so they take no part
        // in the vote.
        val sample = rows.take(6).filter { it.size >= 3 }
        if (sample.isEmpty()) return false
        val hits = sample.count { KNOWN_TYPES.contains(it.getOrNull(1).orEmpty().lowercase().trim()) }
        // A header/broken row or two is fine; most rows must carry a
        // known m-Secure item type.
        return hits >= (sample.size + 1) / 2
    }

    fun importCsv(rows: List<List<String>>, into: KdbxGroup): CSVImport.Result {
        var imported = 0
        var skipped = 0
        // Folders are created in-place under the destination group, so the
        // m-Secure groups appear at that level instead of all piled into
        // one wrapper folder.
        val cache = mutableMapOf<String, KdbxGroup>()

        for (f in rows) {
            // Short rows count as skipped rather than failing the whole import.
            if (f.size < 3) { skipped++; continue }
            val path = f.getOrElse(0) { "" }.trim()
            val type = f.getOrElse(1) { "" }.trim()
            val title = f.getOrElse(2) { "" }.trim()
            val note = f.getOrElse(3) { "" }.trim()
            val rest = if (f.size > 4) f.drop(4) else emptyList()

            // Rows with the same group text share one folder, so the second row naming a group
            // reuses the folder made by the first.
            val target = if (path.isEmpty()) into
                         else cache.getOrPut(path) { into.addGroup(path) }

            var user = ""; var pass = ""; var url = ""
            val extra = mutableListOf<String>()
            when {
                type.equals("login", ignoreCase = true) || type.equals("web logins", ignoreCase = true) -> {
                    // field0=url field1=username field2=password …
                    url = rest.getOrElse(0) { "" }.trim()
                    user = rest.getOrElse(1) { "" }.trim()
                    pass = rest.getOrElse(2) { "" }.trim()
                    // Only the first three fields are mapped; every later non-blank field goes to
                    // the notes.
                    rest.drop(3).filter { it.isNotBlank() }.forEach { extra.add(it.trim()) }
                }
                else -> rest.filter { it.isNotBlank() }.forEach { extra.add(it.trim()) }
            }

            val notes = buildString {
                if (note.isNotEmpty()) append(note).append('\n')
                extra.forEach { append(it).append('\n') }
            }.trim()

            // A row with only a url and nothing else is skipped, since the url is not part of this
            // check.
            if (title.isEmpty() && user.isEmpty() && pass.isEmpty() && notes.isEmpty()) {
                skipped++
                continue
            }

            // A nameless item is titled by its url, else by a dash, so the entry never has an
            // empty title.
            val entry = target.addEntry(title.ifEmpty { url.ifEmpty { "—" } }, user, pass)
            if (url.isNotEmpty()) entry.url = url
            if (notes.isNotEmpty()) entry.notes = notes
            if (type.isNotEmpty()) entry.tags = type   // type token → tag (it's the per-item label, not the folder)
            imported++
        }
        return CSVImport.Result(imported, skipped)
    }

    private val KNOWN_TYPES = setOf(
        "login", "web logins", "credit card", "bank account", "note", "email account",
        "identity", "membership", "social security", "insurance", "frequent flyer",
        "car", "combination", "calling card", "clothes size", "voice mail", "prescription",
    )
}
