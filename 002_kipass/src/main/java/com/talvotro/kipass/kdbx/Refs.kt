package com.talvotro.kipass.kdbx

import org.w3c.dom.Element

/**
 * Cross-entry field references.
 *
 * KeePass lets one entry pull a field's value from another:
 * {REF:<wanted>@<search>:<text>}
 *   wanted: T=Title U=UserName P=Password A=URL N=Notes I=UUID O=OtherFields
 *   search: the field to match on, using the same letters.
 *           For I the text is the target entry's UUID (hex); otherwise a
 *           case-insensitive "contains" match on the stored value.
 *
 * Field values resolve recursively (Other concatenates all custom
 * field values).
 */
object Refs {

    /**
     * Converts a base64 UUID to uppercase hex, two digits per byte, so sixteen bytes give 32
     * characters. Returns an empty string on any decode error.
     */
    fun uuidHex(b64: String): String {
        return try {
            java.util.Base64.getDecoder().decode(b64.trim())
                .joinToString("") { "%02X".format(it.toInt() and 0xFF) }
        } catch (_: Exception) { "" }
    }

    /** Build a portable reference to a target entry from its field. */
    fun reference(field: Char, uuidBase64: String): String {
        val hex = uuidHex(uuidBase64)
        // An undecodable UUID yields no reference at all rather than one that could never match.
        if (hex.isEmpty()) return ""
        return "{REF:${field.uppercaseChar()}@I:$hex}"
    }

    private val REF_RE =
        Regex("\\{REF:\\s*([TUPANIO])\\s*@\\s*([TUPANIO])\\s*:\\s*([^}]*)\\}", RegexOption.IGNORE_CASE)
    /** Standard `{FIELD}` placeholders of the entry itself. */
    private val PH_RE = Regex("\\{(TITLE|USERNAME|PASSWORD|URL|NOTES)\\}", RegexOption.IGNORE_CASE)
    /** Custom-field placeholders `{S:Name}`. */
    private val CUSTOM_RE = Regex("\\{S:([^}]+)\\}", RegexOption.IGNORE_CASE)
    private val TOKEN_RE =
        Regex("\\{(REF:|TITLE\\}|USERNAME\\}|PASSWORD\\}|URL\\}|NOTES\\}|S:)", RegexOption.IGNORE_CASE)

    fun hasReferences(value: String?): Boolean =
        value != null && TOKEN_RE.containsMatchIn(value)

    private const val MAX_RESOLUTIONS = 256

    private val PH_BY_NAME: Map<String, (KdbxEntry) -> String> = mapOf(
        "TITLE" to { e -> e.title },
        "USERNAME" to { e -> e.username },
        "PASSWORD" to { e -> e.password },
        "URL" to { e -> e.url },
        "NOTES" to { e -> e.notes },
    )

    private fun fieldValue(entry: KdbxEntry, ch: Char): String = when (ch.uppercaseChar()) {
        'T' -> entry.title
        'U' -> entry.username
        'P' -> entry.password
        'A' -> entry.url
        'N' -> entry.notes
        'I' -> uuidHex(entry.uuid)
        'O' -> entry.customFields.joinToString(" ") { it.value }
        else -> ""
    }

    private fun findEntry(entries: List<KdbxEntry>, searchChar: Char, searchText: String): KdbxEntry? {
        if (searchChar.uppercaseChar() == 'I') {
            // Strips dashes and other non-hex characters so a UUID written with separators or in
            // lowercase still matches the uppercase hex from uuidHex.
            val want = searchText.uppercase().replace(Regex("[^0-9A-F]"), "")
            return entries.firstOrNull { uuidHex(it.uuid) == want }
        }
        val hay = searchText.lowercase()
        // Returns the first match in document order, so duplicate matching values always resolve
        // to the earliest entry.
        return entries.firstOrNull { fieldValue(it, searchChar).lowercase().contains(hay) }
    }

    fun expandField(
        value: String?, entries: List<KdbxEntry>,
        self: KdbxEntry?, depth: Int = 0, budget: IntArray = intArrayOf(MAX_RESOLUTIONS),
    ): String {
        // Returns the input unchanged once nesting passes 10 levels or the shared budget is spent,
        // so cyclic references stop instead of recursing forever.
        if (value == null || !value.contains("{") || depth > 10 || budget[0] <= 0) return value ?: ""
        var out = value
        // Resolve standard placeholders against the entry first.
        out = PH_RE.replace(out) { m ->
            val fn = PH_BY_NAME[m.groupValues[1].uppercase()] ?: return@replace ""
            // Without an entry to read from, a standard placeholder expands to an empty string.
            self?.let { fn(it) } ?: ""
        }
        // {S:Name} custom-field placeholders.
        out = CUSTOM_RE.replace(out) { m ->
            val name = m.groupValues[1]
            self?.customFields?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value ?: ""
        }
        // Cross-entry refs.
        out = REF_RE.replace(out) { m ->
            val wanted = m.groupValues[1][0]
            val search = m.groupValues[2][0]
            val txt = m.groupValues[3].trim()
            // Unresolvable references stay as written, so the caller sees the original token
            // instead of an empty string.
            val target = findEntry(entries, search, txt) ?: return@replace m.value
            // A reference that finds the entry doing the expanding is left as literal text rather
            // than expanded against itself.
            if (target === self) return@replace m.value
            // The budget is one array shared by every nested call, so all references reached from
            // a single top-level expansion draw on the same 256 resolutions.
            budget[0]--
            if (budget[0] < 0) return@replace m.value
            // The target becomes the new self, so placeholders inside its value resolve against
            // the target rather than the original entry.
            expandField(fieldValue(target, wanted), entries, target, depth + 1, budget)
        }
        // Re-scans only when this pass changed something; if nothing changed, the leftover tokens
        // could never resolve, so we stop.
        if (out != value && TOKEN_RE.containsMatchIn(out)) {
            return expandField(out, entries, self, depth + 1, budget)
        }
        return out
    }

    /**
     * Collect every entry in the vault for uuid lookup (History
     * excluded). Walked once per call — callers resolving many fields
     * should compute this list once and pass it through.
     */
    fun allEntriesOf(entry: KdbxEntry): List<KdbxEntry> {
        // Falls back to the entry alone when the document or its Root is missing, so lookups still
        // have something to search.
        val doc = entry.element.ownerDocument ?: return listOf(entry)
        val kpf = doc.documentElement ?: return listOf(entry)
        val root = childEl(kpf, "Root") ?: return listOf(entry)
        val out = mutableListOf<KdbxEntry>()
        fun walk(g: Element) {
            // Only walks direct Entry and Group children, so entries nested under other elements,
            // such as History, are skipped.
            for (e in elems(g)) when (e.tagName) {
                "Entry" -> out.add(KdbxEntry(e))
                "Group" -> walk(e)
            }
        }
        childEl(root, "Group")?.let(::walk)
        // An empty walk also falls back to the single entry.
        return if (out.isEmpty()) listOf(entry) else out
    }

    fun title(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)) =
        expandField(entry.title, entries, entry)
    fun username(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)) =
        expandField(entry.username, entries, entry)
    fun password(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)) =
        expandField(entry.password, entries, entry)
    fun url(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)) =
        expandField(entry.url, entries, entry)
    fun notes(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)) =
        expandField(entry.notes, entries, entry)

    fun customFields(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): List<KdbxField> =
        entry.customFields.map { it.copy(value = expandField(it.value, entries, entry)) }

    fun additionalURLs(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): List<String> =
        entry.additionalURLFields.map { expandField(it.value, entries, entry) }.filter { it.isNotEmpty() }

    private fun childEl(parent: Element, name: String): Element? {
        val nl = parent.childNodes
        for (i in 0 until nl.length) {
            val n = nl.item(i)
            if (n is Element && n.tagName == name) return n
        }
        return null
    }

    private fun elems(parent: Element): List<Element> {
        val out = mutableListOf<Element>()
        val nl = parent.childNodes
        for (i in 0 until nl.length) { val n = nl.item(i); if (n is Element) out.add(n) }
        return out
    }
}
