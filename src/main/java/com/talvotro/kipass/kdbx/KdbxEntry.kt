package com.talvotro.kipass.kdbx

import org.w3c.dom.Document
import org.w3c.dom.Element

class KdbxEntry internal constructor(internal val element: Element) {

    private val doc: Document get() = element.ownerDocument

    val uuid: String
        get() = childText(element, "UUID").orEmpty()

    var title: String
        get() = stringField("Title")
        set(v) = setStringFieldPreservingProtection("Title", v, false)

    var username: String
        get() = stringField("UserName")
        set(v) = setStringFieldPreservingProtection("UserName", v, false)

    var password: String
        get() = stringField("Password")
        set(v) = setStringField("Password", v, protect = true)

    var url: String
        get() = stringField("URL")
        set(v) = setStringFieldPreservingProtection("URL", v, false)

    var notes: String
        get() = stringField("Notes")
        set(v) = setStringFieldPreservingProtection("Notes", v, false)

    var iconId: Int
        get() = childText(element, "IconID")?.toIntOrNull() ?: 0
        set(v) { ensureChild(element, "IconID").textContent = v.toString(); touch() }

    // Per-entry colours (hex), blank = none.
    var backgroundColor: String
        get() = childText(element, "BackgroundColor").orEmpty()
        set(v) = setColorElement("BackgroundColor", v)
    var foregroundColor: String
        get() = childText(element, "ForegroundColor").orEmpty()
        set(v) = setColorElement("ForegroundColor", v)

    private fun setColorElement(name: String, hex: String) {
        // An empty string removes the element instead of storing a blank colour.
        if (hex.isEmpty()) childElement(element, name)?.let { element.removeChild(it) }
        else ensureChild(element, name).textContent = hex
        touch()
    }

    // Custom icon referenced by UUID.
    val customIconUuid: String
        get() = childText(element, "CustomIconUUID").orEmpty()
    fun setCustomIcon(uuid: String) {
        ensureChild(element, "CustomIconUUID").textContent = uuid
        touch()
    }
    fun clearCustomIcon() {
        childElement(element, "CustomIconUUID")?.let { element.removeChild(it) }
        touch()
    }
    val customIconData: ByteArray? get() = resolveCustomIconData(element, customIconUuid)

    // Tags are stored as one `Tags` element containing a ';'-joined list.
    var tags: String
        get() = childText(element, "Tags").orEmpty()
        set(v) { ensureChild(element, "Tags").textContent = v.trim(); touch() }

    /**
     * This splits on both ',' and ';', while addTag only ever joins with ';'. Blank pieces are
     * dropped, so "a;;b" gives [a, b].
     */
    val tagList: List<String>
        get() = tags.split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }

    // Expiry lives under <Times>: Expires (bool), ExpiryTime (datetime).
    private val times: Element? get() = childElement(element, "Times")

    var expires: Boolean
        get() {
            val t = times ?: element
            return childText(t, "Expires").equals("true", ignoreCase = true)
        }
        set(v) {
            // When <Times> is missing, the write is silently ignored, but the getter falls back to
            // reading Expires directly under the entry element.
            times?.let {
                ensureChild(it, "Expires").textContent = if (v) "True" else "False"
                touch()
            }
        }

    var expiryMillis: Long?
        get() = KdbxTime.parseMillis(childText(times ?: element, "ExpiryTime"))
        set(v) {
            // A null value leaves any existing ExpiryTime in place, and when <Times> is absent
            // nothing is written at all.
            val t = times ?: return
            if (v != null) { ensureChild(t, "ExpiryTime").textContent = KdbxTime.encodeMillis(v); touch() }
        }

    val isExpired: Boolean get() {
        // An entry counts as expired only when Expires is true and ExpiryTime parses. Comparing
        // against the current clock means the answer can change without any edit.
        if (!expires) return false
        val exp = expiryMillis ?: return false
        return exp < System.currentTimeMillis()
    }

    // Non-standard string fields with their protection flag, declared type and section.
    private fun nonStandardFields(): List<KdbxField> {
        val standard = setOf("Title", "UserName", "Password", "URL", "Notes")
        val types = fieldTypeMap()
        val sections = fieldSectionMap()
        // String elements without a Key are skipped, as are the five standard fields.
        return children(element, "String").mapNotNull { s ->
            val key = childText(s, "Key") ?: return@mapNotNull null
            if (key in standard) return@mapNotNull null
            val valueEl = childElement(s, "Value")
            val v = valueEl?.textContent.orEmpty()
            val isProtected = valueEl?.getAttribute("Protected")
                .equals("true", ignoreCase = true)
            val type = CustomFieldType.fromWire(types[key])
            KdbxField(key, v, isProtected, type, sections[key].orEmpty())
        }
    }


    private fun fieldSectionMap(): Map<String, String> {
        val raw = entryCustomData(FIELD_SECTIONS_CUSTOM_DATA_KEY) ?: return emptyMap()
        // Malformed JSON, or a non-string value, is treated as no sections at all rather than
        // throwing.
        return runCatching {
            val obj = org.json.JSONObject(raw)
            obj.keys().asSequence().associateWith { obj.getString(it) }
        }.getOrDefault(emptyMap())
    }

    fun fieldSection(key: String): String = fieldSectionMap()[key].orEmpty()

    fun setFieldSection(key: String, section: String) {
        val map = fieldSectionMap().toMutableMap()
        val normalized = section.trim()
        // A blank or whitespace-only section name removes the key instead of storing an empty
        // string.
        if (normalized.isEmpty()) map.remove(key) else map[key] = normalized
        if (map.isEmpty()) {
            setEntryCustomData(FIELD_SECTIONS_CUSTOM_DATA_KEY, null)
        } else {
            val obj = org.json.JSONObject()
            map.forEach { (k, v) -> obj.put(k, v) }
            setEntryCustomData(FIELD_SECTIONS_CUSTOM_DATA_KEY, obj.toString())
        }
        touch()
    }
    private fun fieldTypeMap(): Map<String, String> {
        // Kipass native first.
        val native = entryCustomData(FIELD_TYPES_CUSTOM_DATA_KEY)
        if (native != null) {
            val obj = runCatching {
                val o = org.json.JSONObject(native)
                o.keys().asSequence().associateWith { o.getString(it) }
            }.getOrNull()
            // An unparsable native map falls through to the OneKeePass markers; an empty one
            // means every field is TEXT.
            if (obj != null) return obj
        }
        // Fall back to OneKeePass field type markers.
        val onekeepass = OneKeePassInterop.fieldTypeMap(
            entryCustomData = { entryCustomData(it) },
            metaCustomData = { metaCustomDataUpward(element, it) },
        )
        return onekeepass.mapValues { it.value.wireValue }
    }

    fun fieldDataType(key: String): CustomFieldType =
        CustomFieldType.fromWire(fieldTypeMap()[key])

    fun setFieldDataType(key: String, type: CustomFieldType) {
        // When there is no native map, this starts from the OneKeePass fallback, so the first call
        // writes those inherited types into the native key.
        val map = fieldTypeMap().toMutableMap()
        // TEXT is the implied default, so it is never stored. Removing the last non-TEXT entry
        // deletes the CustomData item entirely, unless OneKeePass markers would then show through.
        if (type == CustomFieldType.TEXT) map.remove(key) else map[key] = type.wireValue
        val markers = OneKeePassInterop.fieldTypeMap(
            entryCustomData = { entryCustomData(it) },
            metaCustomData = { metaCustomDataUpward(element, it) },
        )
        if (map.isEmpty() && markers.isEmpty()) {
            setEntryCustomData(FIELD_TYPES_CUSTOM_DATA_KEY, null)
        } else {
            val obj = org.json.JSONObject()
            map.forEach { (k, v) -> obj.put(k, v) }
            setEntryCustomData(FIELD_TYPES_CUSTOM_DATA_KEY, obj.toString())
        }
        touch()
    }

    private fun entryCustomData(key: String): String? {
        val cd = childElement(element, "CustomData") ?: return null
        val items = cd.childNodes
        for (i in 0 until items.length) {
            val item = items.item(i) as? Element ?: continue
            if (item.tagName != "Item") continue
            if (childElement(item, "Key")?.textContent == key) {
                return childElement(item, "Value")?.textContent
            }
        }
        return null
    }

    private fun setEntryCustomData(key: String, value: String?) {
        // CustomData is created even when value is null. The null branch below then removes it
        // again if it ends up with no items.
        val cd = childElement(element, "CustomData")
            ?: doc.createElement("CustomData").also { element.appendChild(it) }
        var existing: Element? = null
        val items = cd.childNodes
        for (i in 0 until items.length) {
            val item = items.item(i) as? Element ?: continue
            if (item.tagName == "Item" && childElement(item, "Key")?.textContent == key) {
                existing = item; break
            }
        }
        if (value != null) {
            if (existing != null) {
                val valueEl = childElement(existing, "Value")
                    ?: doc.createElement("Value").also { existing.appendChild(it) }
                valueEl.textContent = value
            } else {
                val item = doc.createElement("Item")
                doc.createElement("Key").also { it.textContent = key; item.appendChild(it) }
                doc.createElement("Value").also { it.textContent = value; item.appendChild(it) }
                cd.appendChild(item)
            }
        } else {
            if (existing != null) cd.removeChild(existing)
            // Drop the CustomData element once it has no items.
            if (children(cd, "Item").isEmpty()) element.removeChild(cd)
        }
    }

    val customFields: List<KdbxField>
        get() = nonStandardFields().filter { !isAdditionalURLKey(it.key) }
    val additionalURLFields: List<KdbxField>
        get() = nonStandardFields().filter { isAdditionalURLKey(it.key) }

    /** Primary `URL` plus any additional KP2A URLs, in order. */
    val allURLs: List<String>
        get() = buildList {
            if (url.isNotEmpty()) add(url)
            additionalURLFields.forEach { if (it.value.isNotEmpty()) add(it.value) }
        }

    fun setAdditionalURLs(urls: List<String>) {
        // All old additional URL fields are removed first, so the remaining ones are renumbered
        // without gaps: KP2A_URL, KP2A_URL_1, KP2A_URL_2, and so on.
        additionalURLFields.forEach { removeField(it.key) }
        urls.map { it.trim() }.filter { it.isNotEmpty() }.forEachIndexed { i, u ->
            val key = if (i == 0) "KP2A_URL" else "KP2A_URL_$i"
            setStringField(key, u, false)
        }
    }

    fun stringField(key: String): String {
        children(element, "String").forEach { s ->
            if (childText(s, "Key") == key) return childElement(s, "Value")?.textContent.orEmpty()
        }
        return ""
    }

    fun setStringField(key: String, value: String, protect: Boolean) {
        children(element, "String").forEach { s ->
            if (childText(s, "Key") == key) {
                val v = ensureChild(s, "Value")
                v.textContent = value
                setProtected(v, protect)
                touch()
                return
            }
        }
        // Append a new String element.
        val s = doc.createElement("String")
        element.appendChild(s)
        doc.createElement("Key").also { it.textContent = key; s.appendChild(it) }
        val v = doc.createElement("Value").also { it.textContent = value; s.appendChild(it) }
        setProtected(v, protect)
        touch()
    }

    /** Set a field while keeping its existing Protected attribute (falls back to [defaultProtected]). */
    private fun setStringFieldPreservingProtection(key: String, value: String, defaultProtected: Boolean) {
        children(element, "String").forEach { s ->
            if (childText(s, "Key") == key) {
                ensureChild(s, "Value").textContent = value
                touch()
                return
            }
        }
        setStringField(key, value, defaultProtected)
    }

    /**
     * Only the first String with a matching key is removed, and touch is not called, so the
     * modification time stays unchanged.
     */
    fun removeField(key: String) {
        children(element, "String")
            .firstOrNull { childText(it, "Key") == key }
            ?.let { element.removeChild(it) }
    }

    /** Remove this entry from its parent node. */
    fun delete() {
        element.parentNode?.removeChild(element)
    }

    /** Group path from the outermost group to the containing group, by non-empty group Name. */
    val groupPath: List<String>
        get() {
            val out = mutableListOf<String>()
            var node = element.parentNode
            // The walk stops at the first ancestor that is not a Group. Groups with an empty Name
            // are skipped, but walking continues past them.
            while (node is Element && node.tagName == "Group") {
                childText(node, "Name")?.takeIf { it.isNotEmpty() }?.let { out.add(it) }
                node = node.parentNode
            }
            // The names are collected from the innermost group outward, so the list is reversed to
            // run from the outermost group inward.
            return out.reversed()
        }

    val attachmentNames: List<String>
        get() = children(element, "Binary").mapNotNull { childText(it, "Key") }

    val history: List<KdbxEntry>
        get() {
            val h = childElement(element, "History") ?: return emptyList()
            return children(h, "Entry").map { KdbxEntry(it) }
        }

    /** Add the current state of [this] entry into its own History element, before editing. */
    fun snapshotToHistory(maxItems: Int = 10, maxSize: Int = -1) {
        val history = ensureChild(element, "History")
        // This is a deep clone, so the copy keeps its own Times and String values and does not
        // change when the live entry is edited later.
        val clone = element.cloneNode(true) as Element
        // Prevent a history entry itself holding nested history.
        childElement(clone, "History")?.let { clone.removeChild(it) }
        history.appendChild(clone)
        // Trim to the configured history-item ceiling (negative => unlimited).
        if (maxItems >= 0) {
            while (children(history, "Entry").size > maxItems) {
                history.removeChild(children(history, "Entry").first())
            }
        }
        // Trim the oldest entries while the total estimated history size exceeds
        // maxSize (negative => unlimited); at least one entry is always kept.
        if (maxSize >= 0) {
            fun totalSize(): Int = children(history, "Entry").sumOf { estimateSize(it) }
            // Each removal drops the oldest entry first, so the newest versions survive; the size
            // condition is rechecked after every removal, and one entry always remains even if
            // that entry alone exceeds maxSize.
            while (children(history, "Entry").size > 1 && totalSize() > maxSize) {
                history.removeChild(children(history, "Entry").first())
            }
        }
    }

    /** Approximate size of an entry: UTF-8 byte length of its text content. */
    private fun estimateSize(entryElement: Element): Int =
        (entryElement.textContent ?: "").toByteArray().size

    /** Append a copy of [from] (without its history) as a history version, trimming to [maxItems]. */
    fun addHistoryVersion(from: KdbxEntry, maxItems: Int = 10) {
        val history = ensureChild(element, "History")
        val clone = from.element.cloneNode(true) as Element
        childElement(clone, "History")?.let { clone.removeChild(it) } // avoid nested recursion
        history.appendChild(clone)
        // A negative maxItems is coerced to zero, which empties the history. This differs from
        // snapshotToHistory, where a negative value means unlimited.
        while (children(history, "Entry").size > maxItems.coerceAtLeast(0)) {
            history.removeChild(children(history, "Entry").first())
        }
    }

    /** Replace this entry's live content with [from]'s, after snapshotting the current version. */
    fun restore(from: KdbxEntry) {
        // The snapshot runs before anything is removed, so the version being replaced ends up in
        // History and can itself be restored later.
        snapshotToHistory()
        // Keep the History element, replace everything else with copies from [from].
        allChildElements(element).filterNot { it.tagName == "History" }.forEach { element.removeChild(it) }
        allChildElements(from.element).filterNot { it.tagName == "History" }
            .forEach { element.appendChild(it.cloneNode(true)) }
        touch()
    }

    /** Add a single tag (appended, ';'-separated). */
    fun addTag(tag: String) {
        val el = ensureChild(element, "Tags")
        // Only ';' is treated as a separator here. Unlike tagList, a ',' stays part of the tag
        // text. addTag does not call touch, so the modification time is left unchanged.
        val current = (el.textContent ?: "").split(";").map { it.trim() }
            .filter { it.isNotEmpty() }.toMutableList()
        if (tag !in current) {
            current += tag
            el.textContent = current.joinToString(";")
        }
    }

    /** Timestamps from the entry's `<Times>` element, or null when missing. */
    val modifiedMillis: Long? get() = childElement(element, "Times")?.let { childText(it, "LastModificationTime") }?.let { KdbxTime.parseMillis(it) }
    val creationMillis: Long? get() = childElement(element, "Times")?.let { childText(it, "CreationTime") }?.let { KdbxTime.parseMillis(it) }
    val locationChanged: Long? get() = childElement(element, "Times")?.let { childText(it, "LocationChanged") }?.let { KdbxTime.parseMillis(it) }
    /**
     * Time the password was last changed: walks the history newest-first while the password
     * still matches the current one. Without history, the creation (or modification) time.
     */
    val passwordModifiedMillis: Long? get() {
        val hist = history
        // With no history the creation time is used, and modification time only when creation time
        // is missing.
        if (hist.isEmpty()) return (creationMillis ?: modifiedMillis)
        val current = password
        var since = modifiedMillis ?: creationMillis
        // History is scanned newest-first. Each older version that still holds the current
        // password pushes the change time back to that version's modification time; the first
        // older version with a different password ends the scan.
        for (h in hist.asReversed()) {
            // Example: current password "b", history ["a" at t1, "b" at t2], entry modified at t3.
            // The scan reaches "b" first and moves since to t2, then hits "a" and returns t2.
            if (h.password != current) return since
            since = h.modifiedMillis ?: since
        }
        return since
    }

    val accessedMillis: Long?
        get() = childElement(element, "Times")?.let { childText(it, "LastAccessTime") }?.let { KdbxTime.parseMillis(it) }

    /** Stamp the last-access time in `<Times>`, if present. */
    fun touchAccess() {
        // Access stamping does not call touch, so reading an entry does not change its
        // modification time.
        val t = childElement(element, "Times") ?: return
        ensureChild(t, "LastAccessTime").textContent = KdbxTime.now()
    }

    // Per-entry flags & overrides.
    var previousParentGroupUuid: String?
        get() = getPreviousParentGroupUuid(element)
        set(v) = setPreviousParentGroupUuid(element, v)

    /** QualityCheck element; enabled unless it reads "False". */
    var qualityCheckEnabled: Boolean
        get() = !childText(element, "QualityCheck").equals("false", ignoreCase = true)
        set(v) {
            // Enabling removes the element rather than writing "True", because a missing element
            // already reads as enabled.
            if (v) childElement(element, "QualityCheck")?.let { element.removeChild(it) }
            else ensureChild(element, "QualityCheck").textContent = "False"
            touch()
        }

    /** OverrideURL element; empty counts as unset. */
    var overrideUrl: String?
        get() = childText(element, "OverrideURL")?.takeIf { it.isNotEmpty() }
        set(v) {
            if (v.isNullOrEmpty()) childElement(element, "OverrideURL")?.let { element.removeChild(it) }
            else ensureChild(element, "OverrideURL").textContent = v
            touch()
        }

    /**
     * Effective URL to open: the override URL when its scheme is http or https,
     * otherwise the normal [url].
     */
    val effectiveOpenUrl: String
        get() {
            val o = overrideUrl
            if (o != null) {
                // If the text has no ':', the scheme comes out empty and the override is ignored
                // in favour of url.
                val scheme = o.substringBefore(':', missingDelimiterValue = "").lowercase()
                if (scheme == "http" || scheme == "https") return o
            }
            return url
        }

    /**
     * Auto-type settings from the entry's <AutoType> element: enabled flag,
     * default keystroke sequence, and window associations. A missing AutoType
     * element counts as enabled.
     */
    data class AutoTypeAssociation(val window: String, val keystrokeSequence: String?)

    val autoTypeEnabled: Boolean
        get() = childElement(element, "AutoType")
            ?.let { !childText(it, "Enabled").equals("false", ignoreCase = true) }
            ?: true

    val autoTypeDefaultSequence: String?
        get() = childElement(element, "AutoType")
            ?.let { childText(it, "DefaultSequence") }
            ?.takeIf { it.isNotEmpty() }

    val autoTypeAssociations: List<AutoTypeAssociation>
        get() = childElement(element, "AutoType")?.let { autoType ->
            children(autoType, "Association").mapNotNull { assoc ->
                val window = childText(assoc, "Window")?.takeIf { it.isNotEmpty() }
                    ?: return@mapNotNull null
                val keys = childText(assoc, "KeystrokeSequence")?.takeIf { it.isNotEmpty() }
                AutoTypeAssociation(window = window, keystrokeSequence = keys)
            }
        } ?: emptyList()

    /**
     * touch is a no-op when the entry has no <Times>, so setters never create that element.
     */
    internal fun touch() {
        val t = childElement(element, "Times") ?: return
        ensureChild(t, "LastModificationTime").textContent = KdbxTime.now()
    }

    companion object {
        // Entry CustomData keys for field types and field sections.
        private const val FIELD_TYPES_CUSTOM_DATA_KEY = "KP_FIELD_TYPES"
        private const val FIELD_SECTIONS_CUSTOM_DATA_KEY = "KP_FIELD_SECTIONS"
    }
}

/** [KdbxEntry.setStringField] for callers that name the flag `protected`. */
fun KdbxEntry.setStringField(key: String, value: String, protected: Boolean) =
    setStringField(key, value, protect = protected)
