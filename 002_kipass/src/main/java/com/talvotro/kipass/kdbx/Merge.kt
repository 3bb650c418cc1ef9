package com.talvotro.kipass.kdbx

import java.util.UUID
import org.w3c.dom.Element

private fun Element.childElements(): List<Element> = allChildElements()

/** Index every entry and group under [group] by UUID (recursive). */
private fun indexTree(group: Element, groups: HashMap<String, Element>, entries: HashMap<String, Element>) {
    group.childElements().filter { it.tagName == "Entry" }
        .forEach { e -> entries[e.childElement("UUID")?.textContent ?: ""] = e }
    group.childElements().filter { it.tagName == "Group" }.forEach { g ->
        groups[g.childElement("UUID")?.textContent ?: ""] = g
        indexTree(g, groups, entries)
    }
}

/**
 * A missing or unparseable time sorts as the oldest possible value. That side loses every "later
 * wins" comparison and can never block a tombstone.
 */
private fun timeOf(el: Element, field: String): Long =
    KdbxTime.parseMillis(el.childElement("Times")?.childElement(field)?.textContent) ?: Long.MIN_VALUE

/** True when [group] holds an entry, at any depth, last modified after [time]. */
private fun hasEntryEditedAfter(group: Element, time: Long): Boolean {
    val es = HashMap<String, Element>()
    indexTree(group, HashMap(), es)
    return es.values.any { timeOf(it, "LastModificationTime") > time }
}

/**
 * Preview what [merge] would change, without modifying either database. Same UUID-based
 * resolution as [merge]: same-UUID entries take the later `LastModificationTime`; entries
 * only on the other side are additions (unless this database tombstoned them); zombies the
 * other side still has (deleted here after its last edit) are skipped. Sorted by kind of
 * change, then by title.
 */
fun KdbxDatabase.diff(other: KdbxDatabase): MergeDiff {
    val groups = HashMap<String, Element>(); val entries = HashMap<String, Element>()
    indexTree(rootGroup.element, groups, entries)
    val otherGroups = HashMap<String, Element>(); val otherEntries = HashMap<String, Element>()
    indexTree(other.rootGroup.element, otherGroups, otherEntries)
    val selfDeleted = deletedObjectsOf(rootGroup.element)
    val otherDeleted = deletedObjectsOf(other.rootGroup.element)
    val items = mutableListOf<MergeDiffItem>()

    for ((uuid, src) in otherEntries) {
        val mine = entries[uuid]
        if (mine != null) {
            val localT = timeOf(mine, "LastModificationTime"); val incomingT = timeOf(src, "LastModificationTime")
            when {
                // Equal times give neither INCOMING nor LOCAL_KEPT. Identical timestamps are
                // treated as no change, even if the field values differ.
                incomingT > localT -> items += MergeDiffItem((entryTitleOf(src)), MergeChange.INCOMING)
                localT > incomingT -> items += MergeDiffItem((entryTitleOf(mine)), MergeChange.LOCAL_KEPT)
                else -> Unit
            }
        } else {
            val deletedHere = selfDeleted[uuid]
            // A deletion at the same instant as the last edit still suppresses the entry, because
            // the comparison is >=. The merge makes the same tie decision.
            if (deletedHere != null && deletedHere >= timeOf(src, "LastModificationTime")) continue  // zombie
            items += MergeDiffItem((entryTitleOf(src)), MergeChange.ADDED)
        }
    }
    for ((uuid, del) in otherDeleted) {
        // Both sides already agree this object is gone, so there is nothing to report.
        if (uuid in selfDeleted) continue
        val el = entries[uuid] ?: continue
        if (del >= timeOf(el, "LastModificationTime")) items += MergeDiffItem((entryTitleOf(el)), MergeChange.DELETED)
    }
    // Items are ordered by the declaration order of MergeChange, then by title ignoring case, so
    // the preview groups each kind of change together.
    val order = compareBy<MergeDiffItem>({ it.change.ordinal }, { it.title.lowercase() })
    return MergeDiff(items.sortedWith(order))
}

private fun entryTitleOf(entry: Element): String {
    fun field(key: String): String {
        val s = entry.allChildElements().firstOrNull { it.tagName == "String" && it.childElement("Key")?.textContent == key }
        return s?.childElement("Value")?.textContent ?: ""
    }
    field("Title").takeIf { it.isNotEmpty() }?.let { return it }
    field("UserName").takeIf { it.isNotEmpty() }?.let { return it }
    return field("URL")
}

/**
 * Merge [other] into this open database (KeePass-style):
 *  - entries match by UUID;
 *  - new entries are added into their group;
 *  - entries present in both sides take whichever side was modified later
 *    (`LastModificationTime`), so the newest credential always wins;
 *  - groups match by UUID; new groups are added, and a group's metadata is
 *    refreshed from the newer side;
 *  - deletions propagate via `DeletedObjects`: an entry/group the other side deleted *after*
 *    it was last touched here is removed, and the other side's tombstone is recorded so
 *    the deletion syncs onward too.
 * Mutates this database in place.
 */
fun KdbxDatabase.merge(other: KdbxDatabase): MergeSummary {
    var entriesAdded = 0
    var entriesUpdated = 0
    var groupsAdded = 0
    var entriesDeleted = 0
    val conflicts = mutableListOf<FieldConflict>()

    // Index this database's existing entries/groups by UUID so we can match incoming ones.
    val groups = HashMap<String, Element>()
    val entries = HashMap<String, Element>()
    indexTree(rootGroup.element, groups, entries)
    // Tombstones on each side: object UUID -> DeletionTime (ms).
    val selfDeleted = deletedObjectsOf(rootGroup.element)
    val otherDeleted = deletedObjectsOf(other.rootGroup.element)

    val root = other.rootGroup.element   // The other database's top group; its children are merged in.

    fun importCopy(el: Element): Element = document.importNode(el, true) as Element

    /** Replace (or add) field [key] on [entry] with [value], marked Protected when [protected], before its History. */
    fun setStringFieldOn(entry: Element, key: String, value: String, protected: Boolean) {
        entry.childElements().filter { it.tagName == "String" && it.childElement("Key")?.textContent == key }
            .forEach { entry.removeChild(it) }
        val str = document.createElement("String")
        val k = document.createElement("Key"); k.textContent = key; str.appendChild(k)
        val v = document.createElement("Value"); v.textContent = value
        if (protected) v.setAttribute("Protected", "True")
        str.appendChild(v)
        // The new String goes before History, so field values stay ahead of the version list in
        // the entry.
        val hist = entry.childElements().firstOrNull { it.tagName == "History" }
        if (hist != null) entry.insertBefore(str, hist) else entry.appendChild(str)
    }

    /** Remove field [key] from [entry]. */
    fun removeStringField(entry: Element, key: String) {
        entry.childElements().filter { it.tagName == "String" && it.childElement("Key")?.textContent == key }
            .forEach { entry.removeChild(it) }
    }

    /** Three-way per-field merge: apply the older side's changes to fields the newer side did NOT
     *  change since the common [ancestor], so an edit to one field survives a sync that
     *  also touched another. Fields both sides changed differently keep their current value and are
     *  recorded in [conflicts]. Metadata isn't merged (newer wins wholesale above). */
    fun applyThreeWay(existing: Element, mine: Map<String, String>, theirs: Map<String, String>,
                      mineFull: Map<String, Pair<String, Boolean>>,
                      theirsFull: Map<String, Pair<String, Boolean>>,
                      ancestor: Map<String, String>, otherIsNewer: Boolean): Boolean {
        // Local loses the overlapping-field tie when the other side is newer.
        val winnerF = if (otherIsNewer) theirs else mine
        val loserF = if (otherIsNewer) mineFull else theirsFull
        val localF = if (otherIsNewer) mine else theirs
        var theirsApplied = false
        // Keys come from all three maps, so a field added or removed on either side is still seen.
        // A key present in more than one map is visited once because the set union removes
        // duplicates.
        for (k in ancestor.keys + localF.keys + winnerF.keys) {
            val anc = ancestor[k]; val w = winnerF[k]; val l = localF[k]
            // A null on either side compares unequal to a present ancestor value. Deleting a field
            // therefore counts as changing it, and the removal is applied when only the older side
            // made it.
            val ourChanged = w != anc; val theirChanged = l != anc
            when {
                theirChanged && !ourChanged -> {
                    // The Protected flag is taken from the older side's full map, because that is
                    // the side whose value is being written back.
                    if (l == null) removeStringField(existing, k) else setStringFieldOn(existing, k, l, loserF[k]?.second ?: false)
                    theirsApplied = true
                }
                // Only a real disagreement is recorded. If both sides changed a field to the same
                // value, it is not a conflict.
                theirChanged && ourChanged && l != w ->
                    conflicts += FieldConflict(entryTitleOf(existing), k, mine[k].orEmpty(), theirs[k].orEmpty())
                else -> Unit  // the newer side changed it, or neither changed — the current value stays
            }
        }
        return theirsApplied
    }

    fun mergeEntry(src: Element, parent: Element) {
        val uuid = src.childElement("UUID")?.textContent.orEmpty()
        val existing = entries[uuid]
        if (existing != null) {
            val mineFields = stringFieldsOf(existing)
            val theirsFields = stringFieldsOf(src)
            val mine = mineFields.mapValues { it.value.first }
            val theirs = theirsFields.mapValues { it.value.first }
            val ancestor = commonAncestorFields(existing, src)
            val otherNewer = timeOf(src, "LastModificationTime") > timeOf(existing, "LastModificationTime")
            // The history is built before any children are removed. The wholesale branch empties
            // `existing`, and the local version would otherwise be lost before it could become a
            // History version.
            val mergedHistory = unionHistory(existing, src, otherNewer)
            if (!otherNewer) {
                // We're newer; their version becomes one of our History versions.
                existing.childElements().firstOrNull { it.tagName == "History" }?.let { existing.removeChild(it) }
                existing.appendChild(mergedHistory)
            } else {                            // Other side wins wholesale; our prior version rolls into its History.
                // Everything is removed, including History, and then the other side's non-History
                // children are copied in. Only the merged History is re-attached, so exactly one
                // History element remains.
                removeAllChildren(existing)
                src.childElements().filterNot { it.tagName == "History" }.forEach { existing.appendChild(importCopy(it)) }
                existing.appendChild(mergedHistory)
                entriesUpdated++
                val p = existing.parentNode
                // Unlike mergeGroup, a tie on LocationChanged still moves the entry, because the
                // other side already won wholesale and its placement is taken with it.
                if (p !== parent && timeOf(src, "LocationChanged") >= timeOf(existing, "LocationChanged")) {
                    p?.removeChild(existing); parent.appendChild(existing)
                }
            }
            // Per-field merge across the three-way ancestor: neither side clobbers the other's
            // edits to a *different* field.
            if (ancestor != null && mine != theirs) {
                val changed = applyThreeWay(existing, mine, theirs, mineFields, theirsFields, ancestor, otherNewer)
                if (changed && !otherNewer) entriesUpdated++
            }
        } else {
            // New to us. Skip it if we've already deleted it after its last edit (zombie);
            // an edit newer than our deletion resurrects it.
            val deletedHere = selfDeleted[uuid]
            if (deletedHere != null && deletedHere >= timeOf(src, "LastModificationTime")) return
            val copy = importCopy(src)
            parent.appendChild(copy)
            // The index is updated with the imported copy. A later occurrence of the same UUID in
            // `other`, or the deletion pass below, then finds this node instead of adding a
            // duplicate.
            entries[uuid] = copy   // dedupe across our own groups + repeats within `other`.
            entriesAdded++
        }
    }

    /** Merge group [src] under [parent], then its child groups and entries; skipped as a zombie if deleted here. */
    fun mergeGroup(src: Element, parent: Element) {
        val uuid = src.childElement("UUID")?.textContent.orEmpty()
        val existing = groups[uuid]
        val target: Element
        if (existing != null) {
            target = existing
            if (timeOf(src, "LastModificationTime") > timeOf(existing, "LastModificationTime")) {
                copyGroupFields(src, existing)
            }
            val p = existing.parentNode
            // A strict > is used here, so on equal LocationChanged times the group stays where it
            // is locally.
            if (p !== parent && timeOf(src, "LocationChanged") > timeOf(existing, "LocationChanged")) {
                p?.removeChild(existing); parent.appendChild(existing)
            }
        } else {
            // New to us. Skip it if we've deleted it after its last edit; an edit newer than
            // our deletion, its own or an entry's inside it, resurrects it — matching how
            // mergeEntry treats entries.
            val deletedHere = selfDeleted[uuid]
            if (deletedHere != null && deletedHere >= timeOf(src, "LastModificationTime") &&
                !hasEntryEditedAfter(src, deletedHere)) return
            target = shallowGroup(src)
            parent.appendChild(target)
            groups[uuid] = target
            groupsAdded++
        }
        // Child groups are merged before entries. Nested targets then exist before their entries
        // are placed.
        src.childElements().filter { it.tagName == "Group" }.forEach { mergeGroup(it, target) }
        src.childElements().filter { it.tagName == "Entry" }.forEach { mergeEntry(it, target) }
    }

    // Top-level children of the other root go under our root group. The other root element itself
    // is never matched or copied.
    root.childElements().filter { it.tagName == "Group" }.forEach { mergeGroup(it, rootGroup.element) }
    root.childElements().filter { it.tagName == "Entry" }.forEach { mergeEntry(it, rootGroup.element) }

    // Apply deletions: an object the other side deleted at/after our last edit is removed here.
    // Walk the final local tree so additions from this merge are covered too.
    for ((uuid, del) in otherDeleted) {
        // If we already hold a tombstone for this UUID, the object is left alone even if it came
        // back through this merge.
        if (uuid in selfDeleted) continue
        // Both maps reflect additions and removals made during this merge, so newly imported
        // objects can be deleted here too.
        val el = entries[uuid] ?: groups[uuid] ?: continue
        if (del >= timeOf(el, "LastModificationTime") && !hasEntryEditedAfter(el, del)) {
            // Removing a group also drops its descendants from the tree. Their entries stay in the
            // index map, but the counter only counts this one node.
            el.parentNode?.removeChild(el)
            entries.remove(uuid); groups.remove(uuid)
            entriesDeleted++
        }
    }

    // Carry the other side's tombstones forward so a further peer also syncs the deletion.
    unionDeletedObjects(otherDeleted, selfDeleted)

    return MergeSummary(entriesAdded, entriesUpdated, groupsAdded, entriesDeleted, conflicts)
}

/** Fields of [entry] as `key -> (value, Protected)` for the per-field, protection-preserving copy. */
private fun stringFieldsOf(entry: Element): Map<String, Pair<String, Boolean>> {
    val map = linkedMapOf<String, Pair<String, Boolean>>()
    entry.allChildElements().filter { it.tagName == "String" }.forEach { s ->
        val k = s.childElement("Key")?.textContent ?: return@forEach
        val v = s.childElement("Value")
        val prot = v?.getAttribute("Protected")?.equals("True", ignoreCase = true) == true
        map[k] = (v?.textContent ?: "") to prot
    }
    return map
}

/**
 * Each of [entry]'s History versions as field `key -> value`, keyed by the version's
 * LastModificationTime.
 */
private fun historyFieldMaps(entry: Element): Map<String, Map<String, String>> {
    val hist = entry.allChildElements().firstOrNull { it.tagName == "History" } ?: return emptyMap()
    val out = linkedMapOf<String, Map<String, String>>()
    hist.allChildElements().filter { it.tagName == "Entry" }.forEach { h ->
        val times = h.allChildElements().firstOrNull { it.tagName == "Times" } ?: return@forEach
        val key = times.childElement("LastModificationTime")?.textContent ?: return@forEach
        out[key] = stringFieldsOf(h).mapValues { it.value.first }
    }
    return out
}

/** Fields at the divergence point shared by both entries' History (their pre-edit states),
 *  matched on LastModificationTime. Returns null when either side lacks history overlap —
 *  the merge then falls back to the wholesale newer-wins path. */
private fun commonAncestorFields(mine: Element, other: Element): Map<String, String>? {
    val m = historyFieldMaps(mine)
    val o = historyFieldMaps(other)
    // Without history on both sides there is no shared base, and the caller then skips the
    // three-way pass.
    if (m.isEmpty() || o.isEmpty()) return null
    val common = m.keys intersect o.keys
    // The latest shared version is the closest divergence point. For example, with common times T1
    // < T3, the T3 fields become the ancestor.
    val best = common.maxByOrNull { KdbxTime.parseMillis(it) ?: Long.MIN_VALUE } ?: return null
    return m[best]
}

/** Collect both entries' History versions plus the losing side's current state (keyed by modification
 *  time, deduped), then cap to the 10 most-recent. */
private fun KdbxDatabase.unionHistory(a: Element, b: Element, otherIsNewer: Boolean): Element {
    val byTime = linkedMapOf<String, Element>()
    fun histEntries(e: Element): List<Element> {
        val hist = e.childElements().firstOrNull { it.tagName == "History" }
        return hist?.childElements()?.filter { it.tagName == "Entry" }.orEmpty()
    }
    fun add(e: Element) {
        val key = e.childElements().firstOrNull { it.tagName == "Times" }
            ?.childElement("LastModificationTime")?.textContent ?: UUID.randomUUID().toString()
        // The first copy wins on duplicate times. Side a is added before b, so with equal keys our
        // local version is the one kept.
        if (!byTime.containsKey(key)) byTime[key] = versionCopy(e)
    }
    histEntries(a).forEach { add(it) }
    histEntries(b).forEach { add(it) }
    // The losing side's current state becomes a version too.
    add(if (otherIsNewer) a else b)
    // Keep the 10 most-recent versions, oldest first.
    val keep = byTime.keys.sortedBy { KdbxTime.parseMillis(it) ?: Long.MIN_VALUE }.takeLast(10)
    val history = document.createElement("History")
    keep.forEach { k -> byTime[k]?.let { history.appendChild(it) } }
    return history
}

/** Copy an Entry as a history *version* (its fields, without nesting its own History). */
private fun KdbxDatabase.versionCopy(entry: Element): Element {
    val e = document.createElement("Entry")
    entry.childElements().filterNot { it.tagName == "History" }.forEach { e.appendChild(document.importNode(it, true)) }
    return e
}

/** Map of UUID -> DeletionTime (ms) from the database's `<DeletedObjects>`. */
private fun deletedObjectsOf(topGroup: Element): Map<String, Long> {
    val del = (topGroup.parentNode as? Element)?.childElements()?.firstOrNull { it.tagName == "DeletedObjects" } ?: return emptyMap()
    val out = HashMap<String, Long>()
    del.childElements().filter { it.tagName == "DeletedObject" }.forEach { obj ->
        val uuid = obj.childElement("UUID")?.textContent ?: return@forEach
        // A tombstone with no readable time is dated now. It then beats every earlier edit in the
        // >= comparisons.
        out[uuid] = KdbxTime.parseMillis(obj.childElement("DeletionTime")?.textContent) ?: System.currentTimeMillis()
    }
    return out
}

/** Ensure this database's `<DeletedObjects>` carries every tombstone in [other]. */
private fun KdbxDatabase.unionDeletedObjects(other: Map<String, Long>, selfDeleted: Map<String, Long>) {
    val missing = other.filterKeys { it !in selfDeleted }
    if (missing.isEmpty()) return                          // nothing new; leave the element untouched
    // Create <DeletedObjects> under the document root when it is missing.
    val root = rootGroup.element.parentNode as? Element ?: return
    val del = root.childElements().firstOrNull { it.tagName == "DeletedObjects" }
        ?: document.createElement("DeletedObjects").also { root.appendChild(it) }
    missing.forEach { (uuid, ms) ->
        val obj = document.createElement("DeletedObject")
        document.createElement("UUID").apply { textContent = uuid }.also(obj::appendChild)
        document.createElement("DeletionTime").apply { textContent = KdbxTime.encodeMillis(ms) }.also(obj::appendChild)
        del.appendChild(obj)
    }
}

/** A copy of [src] with its child groups/entries stripped (they're merged recursively). */
private fun KdbxDatabase.shallowGroup(src: Element): Element {
    val g = document.createElement("Group")
    // Only metadata is kept. Children are added back one by one by mergeGroup so each passes its
    // own zombie and duplicate checks.
    src.childElements().filterNot { it.tagName == "Group" || it.tagName == "Entry" }
        .forEach { g.appendChild(document.importNode(it, true)) }
    return g
}

/** Overwrite [dst]'s metadata (name/notes/times/icon/…) from the newer [src]. */
private fun KdbxDatabase.copyGroupFields(src: Element, dst: Element) {
    val ownTags = listOf("Name", "Notes", "IconID", "Times", "CustomIconUUID", "Tags", "EnableSearching", "IsExpanded", "LastTopVisibleEntry", "PreviousParentGroup")
    for (t in ownTags) {
        // Each tag is removed from dst even if src lacks it, so a field the newer group dropped is
        // dropped here too. Copied tags are appended at the end, so their order among dst's
        // children can change.
        dst.childElements().firstOrNull { it.tagName == t }?.let { dst.removeChild(it) }
        src.childElements().firstOrNull { it.tagName == t }?.let { dst.appendChild(document.importNode(it, true)) }
    }
}

private fun removeAllChildren(el: Element) {
    while (el.firstChild != null) el.removeChild(el.firstChild)
}
