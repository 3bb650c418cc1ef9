package com.talvotro.kipass.kdbx

import org.w3c.dom.Element

/** Attachments are stored once in the `<Binary>` pool (by `Ref` index) and
 * referenced by each entry via `<Binary><Key/><Value Ref="n"/></Binary>`. */
fun KdbxDatabase.attachments(entry: KdbxEntry): List<KdbxAttachment> {
    val out = mutableListOf<KdbxAttachment>()
    val children = entry.element.childNodes
    for (i in 0 until children.length) {
        val el = children.item(i) as? Element ?: continue
        if (el.tagName != "Binary") continue
        val key = childElementText(el, "Key") ?: continue
        val value = firstChildElement(el, "Value") ?: continue
        val ref = value.getAttribute("Ref").toIntOrNull() ?: continue
        // Refs that do not parse or fall outside the pool are skipped rather than failing, so a
        // dangling link simply yields no attachment.
        if (ref in binaries.indices) out += KdbxAttachment(key, ref, binaries[ref])
    }
    return out
}

/** Adds a binary to the pool and links it to [entry] under [name]. */
fun KdbxDatabase.addAttachment(name: String, data: ByteArray, entry: KdbxEntry) {
    removeAttachment(name, entry) // replace any existing attachment with the same name
    // The new slot index is the pool size before appending, i.e. the last index once the data is
    // added.
    val ref = binaries.size
    binaries += data

    val doc = entry.element.ownerDocument
    val binary = doc.createElement("Binary")
    val key = doc.createElement("Key").apply { textContent = name }
    binary.appendChild(key)
    val value = doc.createElement("Value").apply { setAttribute("Ref", ref.toString()) }
    binary.appendChild(value)
    entry.element.appendChild(binary)
    entry.touch()
}

/** Links an attachment from the shared pool ([ref]) to [entry] under [name].
 *  Unlike [addAttachment], it does NOT add new bytes to the pool — it reuses the existing slot, so the
 *  file isn't duplicated. */
fun KdbxDatabase.shareAttachment(ref: Int, name: String, entry: KdbxEntry) {
    // The caller must supply a ref inside the pool; it is written as given and not checked here.
    removeAttachment(name, entry) // replace any existing attachment with the same name
    val doc = entry.element.ownerDocument
    val binary = doc.createElement("Binary")
    val key = doc.createElement("Key").apply { textContent = name }
    binary.appendChild(key)
    val value = doc.createElement("Value").apply { setAttribute("Ref", ref.toString()) }
    binary.appendChild(value)
    entry.element.appendChild(binary)
    entry.touch()
}

/** Finds the entry with [uuid] anywhere under the root group, or null. */
fun KdbxDatabase.entryByUuid(uuid: String): KdbxEntry? = entryByUuidWalk(uuid, rootGroup)

/** Unlinks the attachment named [name] from the entry. The pool slot is left in place and becomes
 *  orphaned unless something else references it; [removeOrphanedBinaries] reclaims such slots.
 *  Also clears the media tag from the entry if no remaining attachment has the removed bytes. */
fun KdbxDatabase.removeAttachment(name: String, entry: KdbxEntry) {
    // The bytes are captured before the nodes are removed; afterwards the lookup could no longer
    // find them for the media-tag check.
    val bytes = attachments(entry).firstOrNull { it.name == name }?.data
    val children = entry.element.childNodes
    val toRemove = mutableListOf<Element>()
    for (i in 0 until children.length) {
        val el = children.item(i) as? Element ?: continue
        if (el.tagName == "Binary" && childElementText(el, "Key") == name) toRemove += el
    }
    toRemove.forEach { entry.element.removeChild(it) }
    // Was this the last reference to that content on the entry? If so, clear the media tag.
    if (bytes != null && attachments(entry).none { it.data.contentEquals(bytes) }) {
        MediaAttachmentTag.clear(bytes, entry)
    }
    // The entry is only touched when a node was actually removed, so removing an absent name
    // leaves it unmodified.
    if (toRemove.isNotEmpty()) entry.touch()
}

private fun firstChildElement(parent: Element, name: String): Element? {
    val children = parent.childNodes
    for (i in 0 until children.length) {
        val el = children.item(i) as? Element ?: continue
        if (el.tagName == name) return el
    }
    return null
}

private fun childElementText(parent: Element, name: String): String? =
    firstChildElement(parent, name)?.textContent

private fun entryByUuidWalk(uuid: String, g: KdbxGroup): KdbxEntry? {
    // Direct entries are checked before subgroups, so a match in a group wins over deeper ones.
    g.entries.firstOrNull { it.uuid == uuid }?.let { return it }
    for (sub in g.subgroups) entryByUuidWalk(uuid, sub)?.let { return it }
    return null
}

/** Pool indexes referenced by any `<Binary><Value Ref="n"/></Binary>` in the document (scanned via the
 *  raw DOM). Anything else in the pool is an orphan. */
fun KdbxDatabase.referencedBinaryRefs(): Set<Int> {
    val used = HashSet<Int>()
    // getElementsByTagName searches the whole document, so every Binary element with a Value child
    // counts, not just those under entries.
    val nodes = document.getElementsByTagName("Binary")
    for (i in 0 until nodes.length) {
        val binary = nodes.item(i) as? Element ?: continue
        val ref = firstChildElement(binary, "Value")?.getAttribute("Ref")?.toIntOrNull() ?: continue
        used += ref
    }
    return used
}

/** Orphaned pool indexes (nothing references them). */
fun KdbxDatabase.orphanedBinaryRefs(): List<Int> {
    val referenced = referencedBinaryRefs()
    return binaries.indices.filterNot { it in referenced }
}

fun KdbxDatabase.orphanedBinaryCount(): Int = orphanedBinaryRefs().size

fun KdbxDatabase.orphanedBinaryBytes(): Long = orphanedBinaryRefs().sumOf { binaries[it].size.toLong() }

/** Removes orphaned pool entries and renumbers every `<Binary><Value Ref>` to the compacted pool.
 *  In-place renumbering keeps every live attachment under its original name. Returns how many pool
 *  entries were dropped. */
@JvmName("attachmentsOf")
fun attachments(db: KdbxDatabase, entry: KdbxEntry): List<KdbxAttachment> = db.attachments(entry)

@JvmName("addAttachmentTo")
fun addAttachment(db: KdbxDatabase, name: String, data: ByteArray, into: KdbxEntry) = db.addAttachment(name, data, into)

@JvmName("removeAttachmentFrom")
fun removeAttachment(db: KdbxDatabase, name: String, entry: KdbxEntry) = db.removeAttachment(name, entry)

@JvmName("entryByUuidIn")
fun entryByUuid(db: KdbxDatabase, uuid: String): KdbxEntry? = db.entryByUuid(uuid)

@JvmName("shareAttachmentIn")
fun shareAttachment(db: KdbxDatabase, ref: Int, name: String, entry: KdbxEntry) = db.shareAttachment(ref, name, entry)

@JvmName("removeOrphanedBinariesOf")
fun removeOrphanedBinaries(db: KdbxDatabase): Int = db.removeOrphanedBinaries()

fun KdbxDatabase.removeOrphanedBinaries(): Int {
    val referenced = referencedBinaryRefs().filter { it in binaries.indices }.toSortedSet()
    // Every filtered ref is a valid index, so a size equal to the pool means nothing is orphaned;
    // an empty pool returns 0 before any DOM work.
    if (referenced.size >= binaries.size) return 0  // nothing orphaned (covers the empty-pool case)
    val remap = HashMap<Int, Int>()
    val compacted = ArrayList<ByteArray>(referenced.size)
    // Walking the sorted set keeps surviving binaries in their original relative order.
    for (old in referenced) { remap[old] = compacted.size; compacted += binaries[old] }
    val removed = binaries.size - compacted.size
    val nodes = document.getElementsByTagName("Binary")
    for (i in 0 until nodes.length) {
        val binary = nodes.item(i) as? Element ?: continue
        val value = firstChildElement(binary, "Value") ?: continue
        val old = value.getAttribute("Ref").toIntOrNull() ?: continue
        // Refs absent from remap (out of range or otherwise unparsed as live) are left untouched.
        // With pool [A,B,C] and only 0 and 2 referenced, Ref 2 becomes 1 and C moves to slot 1.
        remap[old]?.let { value.setAttribute("Ref", it.toString()) }
    }
    // The pool is replaced only after every Ref has been rewritten, so the old indexes stay
    // readable during the remap loop.
    binaries.clear()
    binaries += compacted
    return removed
}
