package com.talvotro.kipass.kdbx

import java.util.Base64
import org.w3c.dom.Document
import org.w3c.dom.Element

/** A group node inside the live document. */
class KdbxGroup(internal val element: Element) {

    private val doc: Document get() = element.ownerDocument

    val uuid: String get() = element.childText("UUID") ?: ""

    var name: String
        get() = element.childText("Name") ?: ""
        set(v) { element.ensureChild("Name").textContent = v }

    /** Notes field of the group. */
    var notes: String
        get() = element.childText("Notes") ?: ""
        set(v) { element.ensureChild("Notes").textContent = v }

    val subgroups: List<KdbxGroup> get() = element.children("Group").map { KdbxGroup(it) }
    val entries: List<KdbxEntry> get() = element.children("Entry").map { KdbxEntry(it) }

    // ── Custom icon ────────────────────────────────────────────────

    fun getCustomIconUuid(): String =
        element.childText("CustomIconUUID") ?: ""

    fun setCustomIcon(uuid: String) {
        // No check is made that the uuid exists in Meta/CustomIcons; customIconData then just
        // yields null.
        element.ensureChild("CustomIconUUID").textContent = uuid
    }

    fun clearCustomIcon() {
        element.childElement("CustomIconUUID")?.let { element.removeChild(it) }
    }

    val customIconData: ByteArray?
        get() = resolveCustomIconData(element, getCustomIconUuid())

    // ── Standard icon + tags ───────────────────────────────────────

    fun getIconId(): Int = element.childText("IconID")?.toIntOrNull() ?: 48

    fun setIconId(v: Int) {
        element.ensureChild("IconID").textContent = v.toString()
    }

    var tags: String
        get() = element.childText("Tags") ?: ""
        set(v) { element.ensureChild("Tags").textContent = v.trim() }

    /**
     * Either a comma or a semicolon separates tags; "a; b,,c" gives [a, b, c].
     */
    fun getTagList(): List<String> = tags.split(',', ';')
        .map { it.trim() }.filter { it.isNotEmpty() }

    /**
     * EnableSearching / IsExpanded are read case-insensitively and written
     * as "True"/"False".
     */
    fun getSearchingEnabled(): Boolean? = when (element.childText("EnableSearching")?.lowercase()) {
        "true" -> true; "false" -> false; else -> null
    }
    fun setSearchingEnabled(v: Boolean?) {
        // Passing null removes the element so the value reads back as null rather than as False.
        if (v == null) element.childElement("EnableSearching")?.let { element.removeChild(it) }
        else element.ensureChild("EnableSearching").textContent = if (v) "True" else "False"
    }

    /** Tree expanded/collapsed state (null = absent). */
    var isExpanded: Boolean?
        get() = element.childText("IsExpanded")?.let { it.equals("true", true) }
        set(v) {
            if (v == null) element.childElement("IsExpanded")?.let { element.removeChild(it) }
            else element.ensureChild("IsExpanded").textContent = if (v) "True" else "False"
        }

    /** Top visible entry in this group (nullable UUID). */
    fun getLastTopVisibleEntry(): String? =
        element.childText("LastTopVisibleEntry")?.takeIf { it.isNotEmpty() }
    fun setLastTopVisibleEntry(uuid: String?) {
        // Both null and an empty string remove the element, which matches the getter treating
        // empty text as absent.
        if (uuid.isNullOrEmpty()) element.childElement("LastTopVisibleEntry")?.let { element.removeChild(it) }
        else element.ensureChild("LastTopVisibleEntry").textContent = uuid
    }

    /** Move / recycle tracking via the PreviousParentGroup element. */
    fun getPreviousParentGroupUuid(): String? = getPreviousParentGroupUuid(element)
    fun setPreviousParentGroupUuid(uuid: String?) = setPreviousParentGroupUuid(element, uuid)

    /**
     * Walks up through enclosing Group elements and stops at the first non-Group ancestor, so the
     * result runs from the outermost group down to this one.
     */
    fun getPath(): List<String> {
        val out = ArrayList<String>()
        var cur: Element? = element
        while (cur != null && cur.tagName == "Group") {
            out.add(KdbxGroup(cur).name)
            cur = cur.parentNode as? Element
        }
        // asReversed is only a view over out; toList copies it so the caller gets an independent
        // list.
        return out.asReversed().toList()
    }

    val locationChanged: Long?
        get() = element.childElement("Times")?.childText("LocationChanged")?.let { KdbxTime.parseMillis(it) }

    // ── Structural edits ───────────────────────────────────────────

    fun addEntry(title: String = "", username: String = "", password: String = ""): KdbxEntry {
        // The element is attached before its children are filled in; every child is created from
        // the same document, so the order does not affect the result.
        val el = doc.createElement("Entry")
        element.appendChild(el)
        el.appendChild(doc.createElement("UUID").apply { textContent = newUuid() })
        el.appendTimes()
        // All five standard string fields are written even when empty, and only Password is marked
        // protected.
        return KdbxEntry(el).apply {
            setStringField("Title", title, false)
            setStringField("UserName", username, false)
            setStringField("Password", password, true)
            setStringField("URL", "", false)
            setStringField("Notes", "", false)
        }
    }

    fun addGroup(name: String): KdbxGroup {
        val el = doc.createElement("Group")
        element.appendChild(el)
        el.appendChild(doc.createElement("UUID").apply { textContent = newUuid() })
        el.appendChild(doc.createElement("Name").apply { textContent = name })
        // 48 matches the default that getIconId returns when IconID is missing or unparsable.
        el.appendChild(doc.createElement("IconID").apply { textContent = "48" })
        el.appendTimes()
        return KdbxGroup(el)
    }

    /** Deep-copies a template entry into this group with a new UUID. */
    fun addEntryFromTemplate(template: KdbxEntry): KdbxEntry {
        // The deep clone still belongs to the same document, so it can be appended here without
        // importNode.
        val copy = template.element.cloneNode(true) as Element
        // The copy must not share the template's identity, revision history or timestamps; these
        // are dropped and rebuilt below.
        for (name in listOf("UUID", "History", "Times")) {
            copy.childElement(name)?.let { copy.removeChild(it) }
        }
        copy.appendChild(doc.createElement("UUID").apply { textContent = newUuid() })
        copy.appendTimes()
        element.appendChild(copy)
        return KdbxEntry(copy)
    }

    fun remove(e: KdbxEntry) { element.removeChild(e.element) }
    fun remove(g: KdbxGroup) { element.removeChild(g.element) }

    // ── XML mutation ────────────────────────────────────────────────

    fun delete() { element.parentNode?.removeChild(element) }

    // ── Internals ──────────────────────────────────────────────────

    private fun Element.appendTimes() {
        val times = doc.createElement("Times")
        val now = KdbxTime.now()
        // All four timestamps share one reading of the clock, so a new node's creation,
        // modification, access and move times are identical.
        for (f in listOf("CreationTime", "LastModificationTime", "LastAccessTime", "LocationChanged")) {
            times.appendChild(doc.createElement(f).apply { textContent = now })
        }
        times.appendChild(doc.createElement("Expires").apply { textContent = "False" })
        // ExpiryTime gets a value even though Expires is False, so the element is never empty.
        times.appendChild(doc.createElement("ExpiryTime").apply { textContent = now })
        times.appendChild(doc.createElement("UsageCount").apply { textContent = "0" })
        appendChild(times)
    }

    /**
     * 16 random bytes give 24 Base64 characters, the same form as the UUID text read back by uuid.
     */
    private fun newUuid(): String =
        Base64.getEncoder().encodeToString(Crypto.randomBytes(16))
}

var KdbxGroup.previousParentGroupUuid: String?
    get() = getPreviousParentGroupUuid()
    set(v) = setPreviousParentGroupUuid(v)

var KdbxGroup.lastTopVisibleEntry: String?
    get() = getLastTopVisibleEntry()
    set(v) = setLastTopVisibleEntry(v)
