package com.talvotro.kipass.kdbx

import org.w3c.dom.Element
import org.w3c.dom.Node

/** A KeePass entry backed by its `<Entry>` DOM element. Fields live in `<String>` children. */
class KdbxEntry(internal val element: Element) {

    private val doc get() = element.ownerDocument

    val uuid: String get() = childText(element, "UUID") ?: ""

    var title: String
        get() = stringField("Title")
        set(v) = setStringFieldPreservingProtection("Title", v, false)

    var username: String
        get() = stringField("UserName")
        set(v) = setStringFieldPreservingProtection("UserName", v, false)

    var password: String
        get() = stringField("Password")
        set(v) = setStringField("Password", v, true)

    var url: String
        get() = stringField("URL")
        set(v) = setStringFieldPreservingProtection("URL", v, false)

    var notes: String
        get() = stringField("Notes")
        set(v) = setStringFieldPreservingProtection("Notes", v, false)

    // -- Icons & colors ------------------------------------------------------

    /** Numeric IconID (index into the built-in icon set). */
    var iconId: Int
        get() = childText(element, "IconID")?.toIntOrNull() ?: 0
        set(v) { ensureChild(element, "IconID").textContent = v.toString(); touch() }

    /** Background color as a KeePass color string (e.g. "#RRGGBB"), or "" for none. */
    var backgroundColor: String
        get() = childText(element, "BackgroundColor") ?: ""
        set(v) { setColorElement("BackgroundColor", v) }

    /** Foreground color as a KeePass color string, or "" for none. */
    var foregroundColor: String
        get() = childText(element, "ForegroundColor") ?: ""
        set(v) { setColorElement("ForegroundColor", v) }

    private fun setColorElement(name: String, hex: String) {
        // An empty string removes the element rather than writing an empty color, so "" and a
        // missing element read back the same.
        if (hex.isEmpty()) childElement(element, name)?.let { element.removeChild(it) }
        else ensureChild(element, name).textContent = hex
        touch()
    }

    // -- Custom per-entry icon ----------------------------------------------

    /** UUID of this entry's custom icon in the database's {CustomIcons}, or "" if none. */
    val customIconUuid: String get() = childText(element, "CustomIconUUID") ?: ""

    /** Assign this entry a custom icon by its UUID. */
    fun setCustomIcon(uuid: String) { ensureChild(element, "CustomIconUUID").textContent = uuid; touch() }

    fun clearCustomIcon() { childElement(element, "CustomIconUUID")?.let { element.removeChild(it) }; touch() }

    /** Resolved image bytes for this entry's custom icon, or null if none/missing. */
    val customIconData: ByteArray? get() = resolveCustomIconData(element, customIconUuid)

    // -- Tags ----------------------------------------------------------------

    /** Free-form tag string (separated by , or ;). */
    var tags: String
        get() = childText(element, "Tags") ?: ""
        set(v) { ensureChild(element, "Tags").textContent = v.trim(); touch() }

    /**
     * Both separators are accepted on read, while addTag splits and joins on ";" only, so a value
     * using "," is kept as one token there.
     */
    val tagList: List<String>
        get() = tags.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    // -- Expiry (in <Times>) -------------------------------------------------

    private val times: Element? get() = childElement(element, "Times")

    /** Whether the entry keeps an expiry date (KeePass <Expires>). */
    var expires: Boolean
        get() = childText(times ?: element, "Expires").equals("true", ignoreCase = true)
        set(v) {
            // Without a <Times> element the setter does nothing and no modification time is
            // written; the getter then falls back to reading <Expires> directly under the entry.
            times?.let {
                ensureChild(it, "Expires").textContent = if (v) "True" else "False"
                touch()
            }
        }

    /** Expiry time in Unix millis, or null if unset. */
    var expiryMillis: Long?
        get() = KdbxTime.parseMillis((times ?: element).let { childText(it, "ExpiryTime") })
        set(v) {
            // Setting null leaves any existing ExpiryTime in place; only a non-null value is
            // written.
            val t = times ?: return
            if (v != null) { ensureChild(t, "ExpiryTime").textContent = KdbxTime.encodeMillis(v); touch() }
        }

    /**
     * Expired only when expiry is enabled and a parsed time lies strictly before the current
     * clock; an unparsable time counts as not expired.
     */
    val isExpired: Boolean
        get() = expires && expiryMillis?.let { it < System.currentTimeMillis() } == true

    // -- Extra / custom fields (excluding the 5 standard keys) --------------

    private fun nonStandardFields(): List<KdbxField> {
        val standard = setOf("Title", "UserName", "Password", "URL", "Notes")
        return children(element, "String").mapNotNull { s ->
            val key = childText(s, "Key") ?: return@mapNotNull null
            if (key in standard) return@mapNotNull null
            val valueEl = childElement(s, "Value")
            KdbxField(
                key = key,
                value = valueEl?.textContent.orEmpty(),
                protected = valueEl?.getAttribute("Protected")?.equals("true", ignoreCase = true) ?: false
            )
        }
    }

    /** User-added custom fields (Key-Value strings, excluding the standard ones). */
    val customFields: List<KdbxField> get() = nonStandardFields().filterNot { it.key.isAdditionalURLKey() }

    // -- Additional URLs (`KP2A_URL*` convention) ----------------------------

    /** The main [url] plus any `KP2A_URL*` fields, in order. */
    val allURLs: List<String>
        get() {
            val out = mutableListOf<String>()
            if (url.isNotEmpty()) out.add(url)
            for (f in additionalURLFields) if (f.value.isNotEmpty()) out.add(f.value)
            return out
        }

    /** The KP2A_URL*-convention fields. */
    val additionalURLFields: List<KdbxField> get() = nonStandardFields().filter { it.key.isAdditionalURLKey() }

    /**
     * Replace the full set of additional URLs. The first becomes `KP2A_URL`, the rest
     * `KP2A_URL_1`, `KP2A_URL_2`, ….
     */
    fun setAdditionalURLs(urls: List<String>) {
        // Every KP2A_URL* field is removed first, so stale keys never survive a shorter list;
        // blanks are dropped before numbering, so keys stay contiguous: ["a", " ", "b"] becomes
        // KP2A_URL=a and KP2A_URL_1=b.
        additionalURLFields.forEach { removeField(it.key) }
        urls.map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, u ->
            val key = if (i == 0) "KP2A_URL" else "KP2A_URL_$i"
            setStringField(key, u, false)
        }
    }

    // -- Field mutation ------------------------------------------------------

    fun stringField(key: String): String =
        children(element, "String").firstNotNullOfOrNull { s ->
            if (childText(s, "Key") == key) childElement(s, "Value")?.textContent.orEmpty() else null
        } ?: ""

    /** Add or update a field. [protected] controls memory-protection / XML encryption. */
    fun setStringField(key: String, value: String, protected: Boolean) {
        val existing = children(element, "String").firstOrNull { childText(it, "Key") == key }
        if (existing != null) {
            val v = ensureChild(existing, "Value")
            v.textContent = value
            // For an existing field, setProtected runs with the new flag, so passing false can
            // change how a previously protected value is stored.
            setProtected(v, protected)
        } else {
            val s = doc.createElement("String")
            // The <String> is attached before its Key and Value are built, so Key precedes Value
            // in the element.
            element.appendChild(s)
            s.appendChild(doc.createElement("Key").apply { textContent = key })
            val v = doc.createElement("Value")
            v.textContent = value
            setProtected(v, protected)
            s.appendChild(v)
        }
        touch()
    }

    /**
     * Existing fields keep whatever Protected attribute they already have; defaultProtected
     * applies only when the field is created. Password uses setStringField instead, so it is
     * always forced protected.
     */
    private fun setStringFieldPreservingProtection(key: String, value: String, defaultProtected: Boolean) {
        val existing = children(element, "String").firstOrNull { childText(it, "Key") == key }
        if (existing != null) {
            val v = ensureChild(existing, "Value")
            v.textContent = value
            touch()
        } else {
            setStringField(key, value, defaultProtected)
        }
    }

    /**
     * Only the first <String> with this key is removed, and no modification time is written.
     */
    fun removeField(key: String) {
        children(element, "String").firstOrNull { childText(it, "Key") == key }
            ?.let { element.removeChild(it) }
    }

    /**
     * Detaching from the parent is a no-op when the element is already detached.
     */
    fun delete() { element.parentNode?.removeChild(element) }

    // -- History -------------------------------------------------------------

    /**
     * The entry's prior versions, oldest first. KeePass entries carry a nested
     * `<History>` list of `<Entry>` snapshots.
     */
    val history: List<KdbxEntry>
        get() = (childElement(element, "History")?.let { children(it, "Entry") } ?: emptyList())
            .map { KdbxEntry(it) }

    /**
     * Archive this entry's current state into its history and prune to [maxItems]
     * entries and, if [maxSize] is non-negative, to roughly [maxSize] bytes.
     */
    fun snapshotToHistory(maxItems: Int = 10, maxSize: Int = -1) {
        val history = ensureChild(element, "History")
        // The deep clone carries every child, so the snapshot's own <History> is stripped before
        // appending; otherwise each snapshot would nest all earlier ones and history would grow
        // with every edit.
        val snapshot = element.cloneNode(true) as Element
        childElement(snapshot, "History")?.let { snapshot.removeChild(it) } // no recursive history
        history.appendChild(snapshot)
        if (maxItems >= 0) {
            // Children are re-read each pass because removal changes the list; the oldest snapshot
            // is first, so pruning drops from the front and keeps the newest maxItems.
            while (children(history, "Entry").size > maxItems) history.removeChild(children(history, "Entry").first())
        }
        if (maxSize >= 0) {
            // At least one snapshot is always kept, even if it alone exceeds maxSize. Size is the
            // UTF-8 length of text content only, so tag names and attributes are not counted;
            // three snapshots of 400, 300 and 200 bytes with maxSize 600 lose the 400-byte one.
            while (children(history, "Entry").size > 1 &&
                snapshotToHistoryTotal(children(history, "Entry")) > maxSize
            ) {
                history.removeChild(children(history, "Entry").first())
            }
        }
    }

    private fun snapshotToHistoryTotal(items: List<Element>): Int {
        var total = 0
        for (it in items) total += estimateSize(it)
        return total
    }

    private fun estimateSize(entry: Element): Int {
        // Rough approximation: UTF-8 size of the entry's text content
        return entry.textContent?.toByteArray(Charsets.UTF_8)?.size ?: 0
    }

    /**
     * Append a copy of [from] (without its own history) to this entry's history list,
     * keeping only [maxItems].
     */
    fun addHistoryVersion(from: KdbxEntry, maxItems: Int = 10) {
        val history = ensureChild(element, "History")
        val snapshot = from.element.cloneNode(true) as Element
        childElement(snapshot, "History")?.let { snapshot.removeChild(it) }
        history.appendChild(snapshot)
        var items = children(history, "Entry")
        // A negative maxItems is treated as zero, which empties the history right after the
        // append.
        while (items.size > maxItems.coerceAtLeast(0)) {
            history.removeChild(items.first())
            items = children(history, "Entry")
        }
    }

    /**
     * Replace this entry's contents with those of [from], after archiving the
     * current state into history. The existing `<History>` is kept.
     */
    fun restore(from: KdbxEntry) {
        // The current state is archived before any child is removed, so the version being replaced
        // lands in history with the default limits of 10 items and no size cap.
        snapshotToHistory()

        // Remove all direct children except <History>
        allChildElements(element).forEach { el ->
            if (el.tagName != "History") element.removeChild(el)
        }

        // Copy from's non-History children
        allChildElements(from.element).forEach { el ->
            if (el.tagName != "History") element.appendChild(el.cloneNode(true))
        }

        touch()
    }

    /**
     * Append a user tag, deduplicated (KeePass tag convention uses `;` separators).
     */
    fun addTag(tag: String) {
        val el = ensureChild(element, "Tags")
        val tags = (el.textContent ?: "").split(";").map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        // The comparison is exact after trimming existing tokens, but the new tag itself is not
        // trimmed. This method does not call touch, so the modification time is unchanged.
        if (!tags.contains(tag)) {
            tags.add(tag)
            el.textContent = tags.joinToString(";")
        }
    }

    // -- Auxiliary times (in <Times>) ----------------------------------------

    val modifiedMillis: Long?
        get() = childElement(element, "Times")?.let { childText(it, "LastModificationTime") }?.let { KdbxTime.parseMillis(it) }

    val creationMillis: Long?
        get() = childElement(element, "Times")?.let { childText(it, "CreationTime") }?.let { KdbxTime.parseMillis(it) }

    val locationChanged: Long?
        get() = childElement(element, "Times")?.let { childText(it, "LocationChanged") }?.let { KdbxTime.parseMillis(it) }

    val accessedMillis: Long?
        get() = childElement(element, "Times")?.let { childText(it, "LastAccessTime") }?.let { KdbxTime.parseMillis(it) }

    internal fun touch() {
        // Only an existing <Times> is updated; entries without one get no timestamp and none is
        // created.
        childElement(element, "Times")?.let { ensureChild(it, "LastModificationTime").textContent = KdbxTime.now() }
    }

    fun touchAccess() {
        childElement(element, "Times")?.let {
            ensureChild(it, "LastAccessTime").textContent = KdbxTime.now()
        }
    }

    // -- PreviousParentGroup -------------------------------------------------

    var previousParentGroupUuid: String?
        get() = getPreviousParentGroupUuid(element)
        set(v) { setPreviousParentGroupUuid(element, v) }

    // -- QualityCheck (entry-level, not in Times) ----------------------------

    var qualityCheckEnabled: Boolean
        get() = !(childText(element, "QualityCheck").equals("false", ignoreCase = true))
        set(v) {
            // Enabled is stored as the absence of the element; only the disabled state writes
            // "False", and reading treats anything but "false" as enabled.
            if (v) childElement(element, "QualityCheck")?.let { element.removeChild(it) }
            else ensureChild(element, "QualityCheck").textContent = "False"
            touch()
        }

    // -- OverrideURL (entry-level) -------------------------------------------

    var overrideUrl: String?
        get() = childText(element, "OverrideURL").takeIf { !it.isNullOrEmpty() }
        set(v) {
            if (v.isNullOrEmpty()) childElement(element, "OverrideURL")?.let { element.removeChild(it) }
            else ensureChild(element, "OverrideURL").textContent = v
            touch()
        }

    /**
     * The URL to open: [overrideUrl] for http/https schemes only, falling back to
     * [url] for any other scheme or when null/empty.
     */
    val effectiveOpenUrl: String get() {
        val o = overrideUrl
        if (o != null) {
            // Text with no colon yields an empty scheme, so relative or bare values fall back to
            // url; the scheme test ignores case.
            val scheme = o.substringBefore(':', "").lowercase()
            if (scheme == "http" || scheme == "https") return o
        }
        return url
    }

    // -- AutoType completeness -----------------------------------------------

    /** Whether auto-type is enabled for this entry (from entry-level `<AutoType><Enabled>`). */
    val autoTypeEnabled: Boolean get() {
        // A missing <AutoType> element counts as enabled, matching the rule that only an explicit
        // "false" disables it.
        val at = childElement(element, "AutoType") ?: return true
        return !(childText(at, "Enabled").equals("false", ignoreCase = true))
    }

    /** The default auto-type keystroke sequence for this entry. */
    val autoTypeDefaultSequence: String? get() {
        val at = childElement(element, "AutoType") ?: return null
        return childText(at, "DefaultSequence")?.takeIf { it.isNotEmpty() }
    }

    /**
     * Read-only window associations for this entry. Each `<Association>` inside `<AutoType>`
     * lists a target window title and an optional keystroke sequence.
     */
    data class AutoTypeAssociation(val window: String, val keystrokeSequence: String?)
    val autoTypeAssociations: List<AutoTypeAssociation> get() {
        val at = childElement(element, "AutoType") ?: return emptyList()
        return children(at, "Association").mapNotNull { assoc ->
            val window = childText(assoc, "Window")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
            AutoTypeAssociation(window, childText(assoc, "KeystrokeSequence")?.takeIf { it.isNotEmpty() })
        }
    }

    /** The path of group names from the root down to (and including) this entry's
     *  parent group, e.g. `["Personal", "Banking"]`. Groups without a name are skipped. */
    val groupPath: List<String>
        get() {
            val names = ArrayList<String>()
            var node: Node? = element.parentNode
            // The walk stops at the first ancestor that is not a <Group>, and names are collected
            // from the parent upward, so they are reversed to run root-first.
            while (node is Element && node.tagName == "Group") {
                val n = childText(node, "Name")
                if (!n.isNullOrEmpty()) names.add(n)
                node = node.parentNode
            }
            names.reverse()
            return names
        }

    // -- Attachments (read-only index) --------------------------------------

    /** Attachment names from this entry's `<Binary>` elements. */
    val attachmentNames: List<String> get() = children(element, "Binary").mapNotNull { childText(it, "Key") }

}
