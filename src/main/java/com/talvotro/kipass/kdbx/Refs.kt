package com.talvotro.kipass.kdbx

import java.util.Base64
import java.util.Locale
import org.w3c.dom.Element

/**
 * KeePass 2.x cross-entry reference resolver ({REF:<F>@<SC>:<text>},
 * field-reference placeholders {TITLE}/{USERNAME}/{PASSWORD}/{URL}/{NOTES},
 * plus {S:CustomFieldName}). Best-effort.
 *
 * References are looked up across every entry of the database tree; when the
 * target isn't found the token is kept literally.
 */
object Refs {

    // ---- UUID helpers -----------------------------------------------------

    /** Decode a Base64 UUID (as stored in kdbx `<UUID>`) to the uppercase-hex
     *  form KeePass uses in {REF:..:I:<hex>}. Returns "" on failure. */
    fun uuidHex(b64: String): String = try {
        // Each byte is masked to 0..255 before formatting, so negative Kotlin bytes still give two
        // hex digits, e.g. -1 gives "FF".
        Base64.getDecoder().decode(b64.trim()).joinToString("") { "%02X".format(it.toInt() and 0xff) }
    } catch (e: Exception) { "" }

    /** Build a {REF:x@I:<uuidHex>} link for [field] to the entry whose UUID is
     *  [uuidBase64]. Returns "" if the UUID can't be resolved. */
    fun reference(field: Char, uuidBase64: String): String {
        val hex = uuidHex(uuidBase64)
        return if (hex.isEmpty()) "" else "{REF:${field.uppercaseChar()}@I:$hex}"
    }

    // ---- tokens -----------------------------------------------------------

    private val TOKEN_RE = Regex("\\{(REF:|TITLE\\}|USERNAME\\}|PASSWORD\\}|URL\\}|NOTES\\}|S:)", RegexOption.IGNORE_CASE)
    private val REF_RE = Regex("\\{REF:\\s*([TUPANIO])\\s*@\\s*([TUPANIO])\\s*:\\s*([^}]*)\\}", RegexOption.IGNORE_CASE)
    private val PH_RE = Regex("\\{(TITLE|USERNAME|PASSWORD|URL|NOTES)\\}", RegexOption.IGNORE_CASE)
    private val CUSTOM_RE = Regex("\\{S:([^}]+)\\}", RegexOption.IGNORE_CASE)

    /**
     * Matches only the opening of a token, so an unterminated "{REF:" still counts as a reference.
     */
    fun hasReferences(value: String?): Boolean = value != null && TOKEN_RE.containsMatchIn(value)

    /** Replace braces with visually-similar full-width glyphs so a literal
     *  `{foo}` can't be interpreted as a placeholder. */
    fun defuse(value: String): String {
        // Returns the same string when no brace is present, so the common case skips both
        // replacements.
        if (value.indexOf('{') < 0 && value.indexOf('}') < 0) return value
        return value.replace('{', '｛').replace('}', '｝')
    }

    // ---- field values -----------------------------------------------------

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
        return if (searchChar.uppercaseChar() == 'I') {
            // Strips everything but hex digits, so "{1A2B...}" or dashed forms match the uppercase
            // hex from uuidHex.
            val want = searchText.uppercase().replace(Regex("[^0-9A-F]"), "")   // normalize {xxxxxxxx} decorations
            entries.firstOrNull { uuidHex(it.uuid) == want }
        } else {
            val needle = searchText.lowercase()
            // Non-UUID searches are case-insensitive substring matches and take the first hit in
            // tree order, so an empty search text matches the first entry.
            entries.firstOrNull { fieldValue(it, searchChar).lowercase().contains(needle) }
        }
    }

    /** Resolve a string that may contain KeePass reference placeholders
     *  ({REF:*}, {TITLE/USERNAME/PASSWORD/URL/NOTES}, {S:custom}). Best-effort:
     *  an unresolvable/cyclic reference is left as its literal token rather than
     *  blanked. */
    fun expandField(
        value: String?,
        entries: List<KdbxEntry>,
        self: KdbxEntry?,
        depth: Int = 0,
        budget: IntArray = intArrayOf(MAX_RESOLUTIONS),
    ): String {
        // The depth cap of 10 and the budget both bound chains of references; past either limit
        // the string comes back unexpanded.
        if (value == null || !value.contains("{") || depth > 10 || budget[0] <= 0) return value ?: ""
        var out = value
        // 1) field-reference placeholders resolve against [self].
        out = PH_RE.replace(out) { m ->
            self?.let { e -> PH_BY_NAME[m.groupValues[1].uppercase()]?.invoke(e) } ?: ""
        }
        // 2) custom field on [self].
        out = CUSTOM_RE.replace(out) { m ->
            val name = m.groupValues[1]
            // A missing custom field, or a null [self], expands to an empty string, unlike an
            // unresolved {REF} which is kept.
            self?.customFields?.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value ?: ""
        }
        // 3) {REF:W@S:txt} — looks up an OTHER entry and recursively resolves its wanted field.
        out = REF_RE.replace(out) { m ->
            val wanted = m.groupValues[1][0]
            val searchChar = m.groupValues[2][0]
            val searchText = m.groupValues[3].trim()
            val target = findEntry(entries, searchChar, searchText)
            // An entry referencing itself is never resolved, so a self-reference stays as its
            // literal token instead of recursing.
            if (target != null && target !== self) {
                // The budget is one shared array across the whole recursion, so every resolved
                // {REF} anywhere in the tree counts against the same 256-resolution limit.
                budget[0]--
                if (budget[0] >= 0) return@replace expandField(fieldValue(target, wanted), entries, target, depth + 1, budget)
            }
            m.value   // unresolved / cyclic / over budget → KEEP the token literally
        }
        // Re-expands only when this pass changed something and tokens remain, so text that
        // placeholders produced gets resolved too; an unchanged string stops here instead of
        // looping.
        return if (out != value && TOKEN_RE.containsMatchIn(out)) expandField(out, entries, self, depth + 1, budget) else out
    }

    private val PH_BY_NAME: Map<String, (KdbxEntry) -> String> = mapOf(
        "TITLE" to { e -> e.title },
        "USERNAME" to { e -> e.username },
        "PASSWORD" to { e -> e.password },
        "URL" to { e -> e.url },
        "NOTES" to { e -> e.notes },
    )

    private const val MAX_RESOLUTIONS = 256

    // ---- all entries -------------------------------------------------------

    /** All entries reachable from [entry]'s enclosing database (the whole tree). */
    fun allEntriesOf(entry: KdbxEntry): List<KdbxEntry> {
        // Each fallback returns just this entry, so a detached element or a tree with no entries
        // can still resolve its own placeholders.
        val doc = entry.element.ownerDocument ?: return listOf(entry)
        val kpf = doc.documentElement ?: return listOf(entry)
        val root = kpf.childEl("Root") ?: return listOf(entry)
        val out = ArrayList<KdbxEntry>()
        root.childEl("Group")?.let { walk(out, it) }
        return if (out.isEmpty()) listOf(entry) else out
    }

    /**
     * Recurses into nested groups depth-first, so entries are listed in document order; other
     * child elements are ignored.
     */
    private fun walk(out: ArrayList<KdbxEntry>, group: Element) {
        for (e in group.elems()) when (e.tagName) {
            "Entry" -> out.add(KdbxEntry(e))
            "Group" -> walk(out, e)
        }
    }

    // ---- convenience accessors -------------------------------------------

    fun title(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): String = expandField(entry.title, entries, entry)
    /**
     * The default walks the whole tree on every call; when resolving several fields, pass one list
     * built by allEntriesOf to avoid repeated walks.
     */
    fun username(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): String = expandField(entry.username, entries, entry)
    fun password(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): String = expandField(entry.password, entries, entry)
    fun url(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): String = expandField(entry.url, entries, entry)
    fun notes(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): String = expandField(entry.notes, entries, entry)

    fun customFields(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): List<KdbxField> =
        entry.customFields.map { it.copy(value = expandField(it.value, entries, entry)) }

    /**
     * Empty URLs after expansion are dropped.
     */
    fun additionalURLs(entry: KdbxEntry, entries: List<KdbxEntry> = allEntriesOf(entry)): List<String> =
        entry.additionalURLFields.map { expandField(it.value, entries, entry) }.filter { it.isNotEmpty() }

    // ---- DOM tree helpers -------------------------------------------------

    private fun Element.childEl(name: String): Element? = childNodes.let { n ->
        (0 until n.length).map { n.item(it) }.filterIsInstance<Element>().firstOrNull { it.tagName == name }
    }

    private fun Element.elems(): List<Element> = childNodes.let { n ->
        (0 until n.length).mapNotNull { n.item(it) as? Element }
    }
}
