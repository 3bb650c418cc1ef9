package com.talvotro.kipass.kdbx

import org.w3c.dom.Element

/** Image file extensions used by [mediaCategoryOf]. */
private val IMAGE_EXTENSIONS = setOf(
    "jpg", "jpeg", "png", "gif", "heic", "heif",
    "webp", "bmp", "tiff", "tif", "svg",
)

/**
 * Sniffs the MIME extension from a byte array using well-known file
 * signatures (magic bytes). Returns the canonical extension without a
 * leading dot (e.g. "png", "jpg", "pdf"), or null if the signature isn't
 * recognised.
 *
 * Handles: PNG, JPEG, GIF, BMP, PDF, TIFF little- and big-endian, and RIFF/WebP.
 */
fun sniffMediaExtension(b: ByteArray): String? {
    // Bytes are masked with 0xFF because Kotlin Byte is signed; without it 0x89 would read as
    // negative and never match. The size check makes short arrays fail quietly instead of
    // throwing.
    fun has(sig: IntArray, at: Int = 0): Boolean =
        b.size >= at + sig.size && sig.indices.all { (b[at + it].toInt() and 0xFF) == sig[it] }
    return when {
        has(intArrayOf(0x89, 0x50, 0x4E, 0x47)) -> "png"    // 89 50 4E 47  .PNG
        has(intArrayOf(0xFF, 0xD8, 0xFF)) -> "jpg"           // FF D8 FF     JPEG
        has(intArrayOf(0x47, 0x49, 0x46, 0x38)) -> "gif"     // GIF8         GIF87a / GIF89a
        has(intArrayOf(0x25, 0x50, 0x44, 0x46)) -> "pdf"     // %PDF         PDF
        // The BMP signature is only two bytes, so any data starting with "BM" matches; it is
        // tested after the longer signatures.
        has(intArrayOf(0x42, 0x4D)) -> "bmp"                 // BM           BMP
        has(intArrayOf(0x49, 0x49, 0x2A, 0x00)) ||           // II*\0        TIFF LE
        has(intArrayOf(0x4D, 0x4D, 0x00, 0x2A)) -> "tiff"   // MM\0*        TIFF BE
        // WebP needs both checks: RIFF at offset 0 and WEBP at offset 8, skipping the four-byte
        // length between them, so other RIFF files such as WAV are not reported as webp.
        has(intArrayOf(0x52, 0x49, 0x46, 0x46)) &&           // RIFF ...
        has(intArrayOf(0x57, 0x45, 0x42, 0x50), 8) -> "webp" // ... WEBP      WebP
        else -> null
    }
}

/**
 * Builds the media inventory: one [MediaItem] per binary in the pool.
 *
 * Each entry's `<Binary><Key>filename</Key><Value Ref="N"/></Binary>` pair in
 * the KDBX XML is visited, and a [MediaEntryRef] is recorded for every carrying
 * entry, so a binary shared by several entries lists all of them.
 *
 * In-bin flag: an entry whose group (or any ancestor) is the recycle-bin group
 * marks those refs in-bin. For history entries only the first reference per
 * binary is kept, as a [MediaEntryRef] with `historyOnly = true`; it is used
 * only when no current entry carries the binary.
 *
 *  - category: the first non-null [MediaAttachmentTag.categoryForHash] result
 *    across carrying entries.
 *  - addedAt: the earliest CreationTime across carrying entries.
 *  - modifiedAt: the LATEST LastModificationTime across carrying entries.
 */
fun KdbxDatabase.mediaInventory(): List<MediaItem> {
    // Index binaries by position so refs line up.
    val hashes = binaries.map { Crypto.sha256(it).joinToString("") { b -> "%02x".format(b) } }

    val namesByPool = HashMap<Int, MutableList<String>>()
    val refsByPool = HashMap<Int, MutableList<MediaEntryRef>>()
    val categoryByPool = HashMap<Int, MediaAttachmentCategory>()
    val addedByPool = HashMap<Int, Long>()
    val modifiedByPool = HashMap<Int, Long>()
    val historyRefByPool = HashMap<Int, MediaEntryRef>()

    val recycleBinUuid = getRecycleBin()?.uuid

    /**
     * Returns the filename and pool index of a `<Binary>` element: the text of
     * its `<Key>` child and the `Ref` attribute of its `<Value>` child. Returns
     * null when either is missing or the ref is not a valid pool index.
     */
    fun binaryKeyRef(binary: Element): Pair<String, Int>? {
        val key = childElement(binary, "Key")?.textContent ?: return null
        val value = childElement(binary, "Value") ?: return null
        val refStr = value.getAttribute("Ref")
        val ref = refStr.toIntOrNull() ?: return null
        // Rejecting out-of-range refs keeps hashes[ref] and the pool lookups in bounds for the
        // rest of the inventory.
        if (ref < 0 || ref >= binaries.size) return null
        return Pair(key, ref)
    }

    fun visit(
        g: KdbxGroup,
        prefix: String,
        // Carry the inRecycleBin flag down the tree so each entry in
        // the bin group marks its refs in-bin.
        inBin: Boolean,
    ) {
        val path = if (prefix.isEmpty()) g.name else "$prefix / ${g.name}"
        for (e in g.entries) {
            // Walk the entry element's direct Binary children.
            var cur = e.element.firstChild
            while (cur != null) {
                if (cur is Element && cur.tagName == "Binary") {
                    val pair = binaryKeyRef(cur)
                    if (pair != null) {
                        // The filename and ref come from the same pair; the filename is also
                        // pair.first, so a binary attached under two names lists both, each once.
                        val (_, ref) = pair
                        namesByPool.getOrPut(ref) { mutableListOf() }.apply {
                            if (pair.first !in this) add(pair.first)
                        }
                        refsByPool.getOrPut(ref) { mutableListOf() }.add(
                            MediaEntryRef(
                                entryUUID = e.uuid,
                                title = e.title,
                                groupPath = path,
                                name = pair.first,
                                isRecycleBin = inBin,
                            ),
                        )
                        // Keep the first non-null category found for this binary.
                        if (!categoryByPool.containsKey(ref)) {
                            MediaAttachmentTag.categoryForHash(
                                hashes[ref], e,
                            )?.let { categoryByPool[ref] = it }
                        }
                        // Dates: earliest CreationTime / LATEST LastModificationTime
                        // across carrying entries.
                        e.creationMillis?.let { c -> addedByPool[ref] = minOf(addedByPool[ref] ?: c, c) }
                        e.modifiedMillis?.let { m -> modifiedByPool[ref] = maxOf(modifiedByPool[ref] ?: m, m) }
                    }
                }
                cur = cur.nextSibling
            }
            // History entries: remember the first historical reference per binary.
            val histEl = childElement(e.element, "History")
            if (histEl != null) {
                var hcur = histEl.firstChild
                while (hcur != null) {
                    if (hcur is Element && hcur.tagName == "Entry") {
                        var n = hcur.firstChild
                        while (n != null) {
                            if (n is Element && n.tagName == "Binary") {
                                val pair = binaryKeyRef(n)
                                if (pair != null) {
                                    val (_, ref) = pair
                                    // getOrPut keeps only the first history reference seen for a
                                    // pool index, in depth-first group order and document order
                                    // within an entry; later history refs to the same binary are
                                    // dropped.
                                    historyRefByPool.getOrPut(ref) {
                                        MediaEntryRef(
                                            entryUUID = e.uuid,
                                            title = e.title,
                                            groupPath = path,
                                            name = pair.first,
                                            isHistory = true,
                                        )
                                    }
                                }
                            }
                            n = n.nextSibling
                        }
                    }
                    hcur = hcur.nextSibling
                }
            }
        }
        for (sg in g.subgroups) {
            // Subgroup is in a bin iff THIS group or any earlier ancestor is.
            val subBin = inBin || sg.uuid == recycleBinUuid
            visit(sg, path, subBin)
        }
    }
    // The root itself can be the recycle bin, so the flag is seeded from the root's own uuid
    // rather than false; when recycleBin is null the uuid is null and no group matches.
    visit(rootGroup, "", inBin = rootGroup.uuid == recycleBinUuid)

    // One MediaItem per pool binary; the history reference is used only when
    // no current entry carries the binary.
    return binaries.mapIndexed { idx, b ->
        val refs = refsByPool[idx]
            ?: historyRefByPool[idx]?.let { listOf(it) }
            ?: emptyList()
        val names = namesByPool[idx] ?: emptyList()
        // Sniff the content type only when no filename is known.
        val hasFilename = namesByPool[idx]?.any { it.isNotEmpty() } == true
        MediaItem(
            ref = idx,
            names,
            byteCount = b.size,
            sha256 = hashes[idx],
            isProtected = true,
            references = refs,
            category = categoryByPool[idx],
            addedMillis = addedByPool[idx],
            modifiedMillis = modifiedByPool[idx],
            sniffedExtension = if (hasFilename) null else sniffMediaExtension(b),
        )
    }
}

/** Categorise a filename by extension alone. */
private fun mediaCategoryOf(filename: String): MediaCategory {
    // A name with no dot gives an empty extension and falls to OTHER; only the text after the last
    // dot counts, so "a.tar.gz" is "gz".
    val ext = filename.substringAfterLast('.', "").lowercase()
    return when {
        ext in IMAGE_EXTENSIONS -> MediaCategory.IMAGES
        ext == "pdf" -> MediaCategory.PDF
        else -> MediaCategory.OTHER
    }
}

/**
 * Per-category media tally.
 *
 * Returns a list of `Triple(category, count, totalBytes)` for every category
 * that is non-empty, in the MediaCategory enum order.
 */
fun KdbxDatabase.mediaByCategory(): List<Triple<MediaCategory, Int, Int>> {
    val counts = HashMap<MediaCategory, Int>()
    val bytes = HashMap<MediaCategory, Int>()
    for (m in mediaInventory()) {
        val cat = mediaCategoryOf(m.displayName)
        // A binary counts in exactly one category, chosen from its display name's extension, so
        // totals across categories equal the pool size and byte sum.
        counts[cat] = (counts[cat] ?: 0) + 1
        // Byte totals are Int sums and can overflow when many large binaries fall in one category.
        bytes[cat] = (bytes[cat] ?: 0) + m.byteCount
    }
    // Iterating the enum, not the map, gives a stable enum order and drops categories with no
    // items.
    return MediaCategory.values().mapNotNull { cat ->
        counts[cat]?.let { Triple(cat, it, bytes[cat] ?: 0) }
    }
}

/** Every entry in the database, flat list in depth-first root order. */
fun KdbxDatabase.allEntries(): List<KdbxEntry> {
    val out = mutableListOf<KdbxEntry>()
    fun walk(g: KdbxGroup) {
        out.addAll(g.entries)
        for (sg in g.subgroups) walk(sg)
    }
    walk(rootGroup)
    return out
}

@JvmName("allEntriesOf")
fun allEntries(db: KdbxDatabase): List<KdbxEntry> = db.allEntries()

// ─── Duplicate scanner ────────────────────────────────────────────────────────

/**
 * Returns groups of media pool entries with identical SHA-256 content hashes.
 * Only groups with ≥ 2 items are returned; singletons are omitted.
 *
 * Each group is sorted by pool ref.
 */
fun KdbxDatabase.duplicateMediaGroups(): List<List<MediaItem>> {
    // Equal hashes group binaries with identical bytes; each group is ordered by pool ref so the
    // lowest ref comes first.
    return mediaInventory()
        .groupBy { it.sha256 }
        .values
        .filter { it.size > 1 }
        .map { group -> group.sortedBy { it.ref } }
}

/** Raw bytes of the pool binary at [ref], or null when out of range. */
fun KdbxDatabase.binaryData(ref: Int): ByteArray? =
    if (ref in 0 until binaries.size) binaries[ref] else null

/**
 * Removes every `<Binary>` element whose pool `Ref == ref`, then drops
 * orphaned pool binaries. Returns the count of elements removed.
 */
fun KdbxDatabase.deleteMedia(ref: Int): Int {
    if (ref < 0 || ref >= binaries.size) return 0
    var removed = 0
    // Remove all <Binary> elements in entries (and history entries) whose
    // embedded <Value Ref="N"> matches this pool index.
    val binaries = document.getElementsByTagName("Binary")
    // Collect nodes to remove first (live NodeList is invalidated by removal).
    val toRemove = mutableListOf<org.w3c.dom.Element>()
    // This walks every Binary element in the document, including those inside History entries, so
    // history copies are removed too.
    for (i in 0 until binaries.length) {
        val v = binaries.item(i) as? org.w3c.dom.Element ?: continue
        val valEl = childElement(v, "Value") ?: continue
        val storedRef = valEl.getAttribute("Ref").toIntOrNull() ?: continue
        if (storedRef == ref) toRemove += v
    }
    // Removal happens after the scan because the NodeList from getElementsByTagName is live and
    // would shift indices while iterating.
    for (node in toRemove) {
        node.parentNode?.removeChild(node)
        removed++
    }
    // Run the orphan sweep to shrink the pool.
    removeOrphanedBinaries(this)
    return removed
}

/**
 * Renames the attachment filename for every `<Binary>` element whose pool
 * `Ref == ref`. The `Ref` (blob pointer) is NEVER changed. Returns the count
 * of pairs renamed.
 *
 * [newName] is trimmed; a blank name is treated as a no-op (can't make the
 * filename empty).
 */
fun KdbxDatabase.renameMedia(ref: Int, newName: String): Int {
    val trimmed = newName.trim()
    // The ref is checked against the pool size, while the local NodeList below shadows the name
    // binaries for the rest of the function.
    if (ref < 0 || ref >= binaries.size || trimmed.isEmpty()) return 0
    var renamed = 0
    val binaries = document.getElementsByTagName("Binary")
    for (i in 0 until binaries.length) {
        val v = binaries.item(i) as? org.w3c.dom.Element ?: continue
        val keyEl = childElement(v, "Key") ?: continue
        val valEl = childElement(v, "Value") ?: continue
        val storedRef = valEl.getAttribute("Ref").toIntOrNull() ?: continue
        // Elements missing Key or Value, or with a non-numeric Ref, are skipped and not counted.
        if (storedRef != ref) continue
        keyEl.textContent = trimmed
        renamed++
    }
    return renamed
}
