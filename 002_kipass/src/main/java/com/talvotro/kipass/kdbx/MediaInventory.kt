package com.talvotro.kipass.kdbx

import org.w3c.dom.Element

private val IMAGE_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "heic", "heif", "webp", "bmp", "tiff", "tif", "svg",
)

fun KdbxDatabase.mediaInventory(): List<MediaItem> {
    // Hex digests are lowercase, two characters per byte, 64 characters in total, and are indexed
    // in the same order as binaries.
    val hashes = binaries.map { data ->
        Crypto.sha256(data).joinToString("") { "%02x".format(it) }
    }
    val namesByPool = HashMap<Int, MutableList<String>>()
    val refsByPool = HashMap<Int, MutableList<MediaEntryRef>>()
    val categoryByPool = HashMap<Int, MediaAttachmentCategory>()
    walk(this, namesByPool, refsByPool, categoryByPool, hashes, rootGroup, "")
    // Every pool item is listed, including items no entry points at; those get empty names and
    // entry lists and a null category.
    return binaries.mapIndexed { idx, bin ->
        MediaItem(
            ref = idx,
            names = namesByPool[idx].orEmpty(),
            byteCount = bin.size,
            sha256 = hashes[idx],
            isProtected = true,
            references = refsByPool[idx].orEmpty(),
            category = categoryByPool[idx],
        )
    }
}

private fun mediaCategoryOf(name: String): MediaCategory {
    // A name with no dot gives an empty extension and so counts as OTHER; "Scan.PDF" counts as PDF
    // because the extension is lowercased.
    val ext = name.substringAfterLast('.', "").lowercase()
    return when {
        ext in IMAGE_EXTENSIONS -> MediaCategory.IMAGES
        ext == "pdf" -> MediaCategory.PDF
        else -> MediaCategory.OTHER
    }
}

/** Per-category [(category, count, totalBytes)] over all dedupe pool items. */
fun KdbxDatabase.mediaByCategory(): List<Triple<MediaCategory, Int, Int>> {
    val counts = HashMap<MediaCategory, Int>()
    val bytes = HashMap<MediaCategory, Int>()
    for (item in mediaInventory()) {
        val cat = mediaCategoryOf(item.displayName)
        counts[cat] = (counts[cat] ?: 0) + 1
        bytes[cat] = (bytes[cat] ?: 0) + item.byteCount
    }
    // Categories keep enum order, and a category with no items is left out and never reported as
    // zero.
    return MediaCategory.values()
        .mapNotNull { cat -> counts[cat]?.let { Triple(cat, it, bytes[cat] ?: 0) } }
}

/** Flattened list of every entry in the database. */
fun KdbxDatabase.allEntries(): List<KdbxEntry> {
    val out = ArrayList<KdbxEntry>()
    collectEntries(out, rootGroup)
    return out
}

/**
 * Groups of ≥2 dedupe-pool items that share the same SHA-256, each sorted by pool index.
 */
fun KdbxDatabase.duplicateMediaGroups(): List<List<MediaItem>> =
    mediaInventory().groupBy { it.sha256 }.values.filter { it.size > 1 }.map { group ->
        group.sortedBy { it.ref }
    }

/** Raw bytes for pool index [ref], or null when out of range. */
fun KdbxDatabase.binaryData(ref: Int): ByteArray? = binaries.getOrNull(ref)

/**
 * Remove every `<Binary>` wrapper whose `<Value Ref>` is [ref], then drop orphaned binaries.
 * Returns the number of attachment wrappers removed.
 */
fun KdbxDatabase.deleteMedia(ref: Int): Int {
    if (ref !in binaries.indices) return 0
    var removed = 0
    val binaries0 = document.getElementsByTagName("Binary")
    // Matches are collected first and removed afterwards, because getElementsByTagName returns a
    // live list that would shift under removal.
    val toRemove = ArrayList<Element>()
    for (i in 0 until binaries0.length) {
        val b = binaries0.item(i) as? Element ?: continue
        val value = mediaChildElement(b, "Value") ?: continue
        val targetIdx = value.getAttribute("Ref").toIntOrNull() ?: continue
        if (targetIdx == ref) toRemove.add(b)
    }
    for (b in toRemove) {
        b.parentNode?.removeChild(b)
        removed++
    }
    // Orphan cleanup runs after the wrappers are gone, so pool indices can change, and a ref held
    // by the caller may not point to the same bytes after this call.
    removeOrphanedBinaries(this)
    return removed
}

/**
 * Rename the display `<Key>` of every attachment wrapper pointing at pool [ref].
 * Returns the number of `<Binary>` wrappers touched. The pool [ref] index is unchanged.
 */
fun KdbxDatabase.renameMedia(ref: Int, newName: String): Int {
    val trimmed = newName.trim()
    // A blank or whitespace-only name is rejected, so no key is ever set to empty text.
    if (ref !in binaries.indices || trimmed.isEmpty()) return 0
    var renamed = 0
    val binaries0 = document.getElementsByTagName("Binary")
    for (i in 0 until binaries0.length) {
        val b = binaries0.item(i) as? Element ?: continue
        val value = mediaChildElement(b, "Value") ?: continue
        val targetIdx = value.getAttribute("Ref").toIntOrNull() ?: continue
        if (targetIdx != ref) continue
        // A wrapper with no Key child is skipped and not counted as renamed.
        val key = mediaChildElement(b, "Key") ?: continue
        key.textContent = trimmed
        renamed++
    }
    return renamed
}

private fun mediaChildElement(parent: Element, name: String): Element? {
    val children = parent.childNodes
    for (i in 0 until children.length) {
        val c = children.item(i) as? Element ?: continue
        if (c.tagName == name) return c
    }
    return null
}

private fun walk(
    db: KdbxDatabase,
    namesByPool: HashMap<Int, MutableList<String>>,
    refsByPool: HashMap<Int, MutableList<MediaEntryRef>>,
    categoryByPool: HashMap<Int, MediaAttachmentCategory>,
    hashes: List<String>,
    g: KdbxGroup,
    prefix: String,
) {
    // Group path is built from the root down, joined with " / ", for example "Root / Mail / Work";
    // the root's own name starts it because the walk begins with an empty prefix.
    val path = if (prefix.isEmpty()) g.name else "$prefix / ${g.name}"
    for (e in g.entries) {
        val children = e.element.childNodes
        for (i in 0 until children.length) {
            val el = children.item(i) as? Element ?: continue
            if (el.tagName != "Binary") continue
            val key = mediaChildElement(el, "Key")?.textContent ?: continue
            val valueEl = mediaChildElement(el, "Value") ?: continue
            val ref = valueEl.getAttribute("Ref").toIntOrNull() ?: continue
            // A Ref outside the pool is skipped here, so inventory maps only hold valid indices
            // and hashes[ref] cannot go out of bounds.
            if (ref !in db.binaries.indices) continue
            val names = namesByPool.getOrPut(ref) { ArrayList() }
            // One pool item can be attached under the same key by several entries, so a name is
            // kept once while every entry still gets its own reference below.
            if (key !in names) names.add(key)
            val refs = refsByPool.getOrPut(ref) { ArrayList() }
            refs.add(MediaEntryRef(e.uuid, e.title, path, key))
            // The first entry in walk order that yields a category for this hash decides it, and
            // later entries never overwrite it.
            if (ref !in categoryByPool) {
                MediaAttachmentTag.categoryForHash(
                    hashes[ref],
                    e,
                )?.let { categoryByPool[ref] = it }
            }
        }
    }
    for (sub in g.subgroups) walk(db, namesByPool, refsByPool, categoryByPool, hashes, sub, path)
}

private fun collectEntries(result: ArrayList<KdbxEntry>, g: KdbxGroup) {
    result.addAll(g.entries)
    for (sub in g.subgroups) collectEntries(result, sub)
}
