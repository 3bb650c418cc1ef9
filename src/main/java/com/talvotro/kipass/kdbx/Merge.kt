package com.talvotro.kipass.kdbx

import org.w3c.dom.Element
import java.util.UUID

/**
 * Previews [merge]: which entries would change, computed from the same
 * timestamp rules as the merge itself, without touching either database.
 * Sorted by change kind then title, for a stable review list.
 */
fun KdbxDatabase.diff(other: KdbxDatabase): MergeDiff {
    val groups = HashMap<String, Element>()
    val myEntries = HashMap<String, Element>()
    indexTree(rootGroup.element, groups, myEntries)
    val otherGroups = HashMap<String, Element>()
    val otherEntries = HashMap<String, Element>()
    indexTree(other.rootGroup.element, otherGroups, otherEntries)
    val myDeleted = deletedObjectsOf(rootGroup.element)
    val otherDeleted = deletedObjectsOf(other.rootGroup.element)

    val items = mutableListOf<MergeDiffItem>()
    for ((uuid, theirs) in otherEntries) {
        val ours = myEntries[uuid]
        if (ours != null) {
            val mine = timeOf(ours, "LastModificationTime")
            val theirMod = timeOf(theirs, "LastModificationTime")
            when {
                theirMod > mine -> items += MergeDiffItem(entryTitleOf(theirs), MergeChange.INCOMING)
                mine > theirMod -> items += MergeDiffItem(entryTitleOf(ours), MergeChange.LOCAL_KEPT)
            }
        } else {
            // Not an addition if our deletion of it is at least as recent as their edit.
            val deletedHere = myDeleted[uuid]?.let { it >= timeOf(theirs, "LastModificationTime") } == true
            if (!deletedHere) items += MergeDiffItem(entryTitleOf(theirs), MergeChange.ADDED)
        }
    }
    for ((uuid, deletedAt) in otherDeleted) {
        // Mirrors merge: a UUID we also deleted is not reported.
        if (uuid in myDeleted) continue
        val ours = myEntries[uuid] ?: continue
        if (deletedAt >= timeOf(ours, "LastModificationTime")) {
            items += MergeDiffItem(entryTitleOf(ours), MergeChange.DELETED)
        }
    }
    // Ordinal order follows the MergeChange declaration; titles compare case-insensitively.
    return MergeDiff(
        items.sortedWith(compareBy({ it.change.ordinal }, { it.title.lowercase() }))
    )
}

@JvmName("diffOf")
fun diff(db: KdbxDatabase, other: KdbxDatabase): MergeDiff = db.diff(other)

@JvmName("mergeInto")
fun merge(db: KdbxDatabase, other: KdbxDatabase): MergeSummary = db.merge(other)

@JvmName("mergeInto")
fun merge(db: KdbxDatabase, other: KdbxDatabase, applyPasskeys: Boolean): MergeSummary = db.merge(other, applyPasskeys)

/** The entry's Title, else its UserName, else its URL. */
private fun entryTitleOf(entry: Element): String {
    fun field(key: String): String {
        for (s in allChildElements(entry).filter { it.tagName == "String" }) {
            if (childElement(s, "Key")?.textContent == key) return childElement(s, "Value")?.textContent ?: ""
        }
        return ""
    }
    return field("Title").ifEmpty { field("UserName") }
        .ifEmpty { field("URL") }
}

/**
 * Merges [other] into this database in place. Live fields follow the side
 * with the newer LastModificationTime. When both entries' histories share a
 * version, fields that only the older side changed since that version are
 * carried over as well, and any field both sides changed differently is
 * flagged as a [FieldConflict] — the newer value still stands, it's flagged,
 * never silently dropped. When no common ancestor can be identified, the
 * newer side wins silently.
 */
fun KdbxDatabase.merge(other: KdbxDatabase): MergeSummary {
    var entriesAdded = 0
    var entriesUpdated = 0
    var groupsAdded = 0
    var deletions = 0
    val conflicts = mutableListOf<FieldConflict>()
    val myEntries = HashMap<String, Element>()
    val groups = HashMap<String, Element>()
    indexTree(rootGroup.element, groups, myEntries)
    val myDeleted = deletedObjectsOf(rootGroup.element)
    val otherDeleted = deletedObjectsOf(other.rootGroup.element)

    fun mergeEntry(src: Element, parent: Element) {
        val uuid = childElement(src, "UUID")?.textContent.orEmpty()
        val ours = myEntries[uuid]
        if (ours != null) {
            val oursFields = stringFieldsOf(ours)
            val theirsFields = stringFieldsOf(src)
            val oursPlain = oursFields.mapValues { it.value.first }
            val theirsPlain = theirsFields.mapValues { it.value.first }
            val ancestor = commonAncestorFields(ours, src)
            val oursMod = timeOf(ours, "LastModificationTime")
            val theirsMod = timeOf(src, "LastModificationTime")
            // The union history always comes along; only the live-field choice
            // follows the LastModified fallback.
            val mergedHistory = unionHistory(ours, src, otherWins = theirsMod > oursMod)
            // Ties go to ours: with equal LastModificationTime our live fields stay and only the
            // merged history is swapped in, so a merge with an unchanged copy leaves live fields
            // untouched.
            if (theirsMod <= oursMod) {
                childElements(ours).firstOrNull { it.tagName == "History" }?.let { ours.removeChild(it) }
                ours.appendChild(mergedHistory)
            } else {
                // Their live fields win; ours go to the entry's history via the union.
                removeAllChildren(ours)
                childElements(src).filter { it.tagName != "History" }.forEach {
                    ours.appendChild(importCopy(it))
                }
                ours.appendChild(mergedHistory)
                entriesUpdated++
                val ep = ours.parentNode
                // Unlike groups, an entry follows their parent on a LocationChanged tie, but only
                // when their live fields won; an entry whose fields stayed ours never moves.
                if (ep !== parent && timeOf(src, "LocationChanged") >= timeOf(ours, "LocationChanged")) {
                    ep?.removeChild(ours)
                    parent.appendChild(ours)
                }
            }
            // Three-way runs whenever the two sides' fields differ, so a field edit on the older side
            // survives a newer side that changed nothing but its times or other metadata.
            if (ancestor != null && oursPlain != theirsPlain) {
                val changed = applyThreeWay(
                    conflicts, ours, oursPlain, theirsPlain, oursFields, theirsFields, ancestor,
                    otherWins = theirsMod > oursMod,
                )
                // When their side won, the entry was already counted as updated.
                if (changed && theirsMod <= oursMod) entriesUpdated++
            }
        } else {
            // A tombstone at or after their last edit blocks re-adding; an edit made after our
            // delete brings the entry back.
            if (myDeleted[uuid]?.let { it >= timeOf(src, "LastModificationTime") } == true) return
            val copy = importCopy(src)
            parent.appendChild(copy)
            myEntries[uuid] = copy
            entriesAdded++
        }
    }

    fun mergeGroup(src: Element, parent: Element) {
        val uuid = childElement(src, "UUID")?.textContent.orEmpty()
        val existing = groups[uuid]
        val target: Element
        if (existing != null) {
            if (timeOf(src, "LastModificationTime") > timeOf(existing, "LastModificationTime")) {
                copyGroupFields(src, existing)
            }
            val ep = existing.parentNode
            // Groups move only on a strictly newer LocationChanged, so a tie keeps our placement.
            if (ep !== parent && timeOf(src, "LocationChanged") > timeOf(existing, "LocationChanged")) {
                ep?.removeChild(existing)
                parent.appendChild(existing)
            }
            target = existing
        } else {
            if (myDeleted[uuid]?.let { it >= newestModification(src) } == true) return
            target = shallowGroup(src)
            parent.appendChild(target)
            groups[uuid] = target
            groupsAdded++
        }
        // Subgroups first, then entries, so an entry whose own group is created in this pass finds
        // its target already in place.
        childElements(src).filter { it.tagName == "Group" }.forEach { mergeGroup(it, target) }
        childElements(src).filter { it.tagName == "Entry" }.forEach { mergeEntry(it, target) }
    }

    // Root children are merged into our root; the other root group's own fields are never copied.
    childElements(other.rootGroup.element).filter { it.tagName == "Group" }
        .forEach { mergeGroup(it, rootGroup.element) }
    childElements(other.rootGroup.element).filter { it.tagName == "Entry" }
        .forEach { mergeEntry(it, rootGroup.element) }

    // Apply the other side's deletions of entries or groups we still hold,
    // unless our edit is newer than their delete.
    for ((uuid, deletedAt) in otherDeleted) {
        // A UUID both sides deleted is left alone here, and our own tombstone time is kept by the
        // union below.
        if (uuid in myDeleted) continue
        val victim = myEntries[uuid] ?: groups[uuid] ?: continue
        // The delete wins ties: an object whose newest edit, its own or any within its subtree, is
        // exactly at the deletion time is removed.
        // Its subtree goes with it, but entries inside stay in the index maps.
        if (deletedAt >= newestModification(victim)) {
            victim.parentNode?.removeChild(victim)
            myEntries.remove(uuid)
            groups.remove(uuid)
            deletions++
        }
    }

    // Runs after the deletion pass, which reads myDeleted as it stood before this merge.
    unionDeletedObjects(otherDeleted, myDeleted)
    return MergeSummary(entriesAdded, entriesUpdated, groupsAdded, deletions, conflicts)
}

// region field maps & ancestors

/** `<String>` fields only, as value and protected flag. */
private fun stringFieldsOf(entry: Element): Map<String, Pair<String, Boolean>> {
    val result = LinkedHashMap<String, Pair<String, Boolean>>()
    for (el in allChildElements(entry).filter { it.tagName == "String" }) {
        val key = childElement(el, "Key")?.textContent ?: continue
        val v = childElement(el, "Value")
        result[key] = (v?.textContent ?: "") to
            (v?.getAttribute("Protected")?.equals("True", ignoreCase = true) == true)
    }
    return result
}

private fun historyFieldMaps(entry: Element): Map<String, Map<String, String>> {
    val history = allChildElements(entry).firstOrNull { it.tagName == "History" } ?: return emptyMap()
    val versions = LinkedHashMap<String, Map<String, String>>()
    for (h in allChildElements(history).filter { it.tagName == "Entry" }) {
        val times = allChildElements(h).firstOrNull { it.tagName == "Times" } ?: continue
        val at = childElement(times, "LastModificationTime")?.textContent ?: continue
        versions[at] = stringFieldsOf(h).mapValues { it.value.first }
    }
    return versions
}

/**
 * The field values at the most recent history point common to both entries'
 * versions — the last state this history knows both sides shared, i.e. the
 * base of the three-way decision. Null when no common point is identifiable
 * (newer-wins then applies).
 */
private fun commonAncestorFields(ours: Element, theirs: Element): Map<String, String>? {
    val oh = historyFieldMaps(ours)
    val th = historyFieldMaps(theirs)
    if (oh.isEmpty() || th.isEmpty()) return null
    val common = oh.keys.intersect(th.keys)
    // History keys are raw timestamp strings, so two versions match only when their text is
    // identical; a key that fails to parse sorts lowest.
    val best = common.maxByOrNull { KdbxTime.parseMillis(it) ?: Long.MIN_VALUE } ?: return null
    // Returns our copy of the shared version; values come from our history, theirs carrying the
    // same timestamp is assumed equal.
    return oh[best]
}

// endregion

// region mechanics

private fun childElements(e: Element): List<Element> = allChildElements(e)

private fun indexTree(group: Element, out: MutableMap<String, Element>, entries: MutableMap<String, Element>) {
    for (e in childElements(group).filter { it.tagName == "Entry" }) {
        // Entries without a UUID all index under the empty key, the last one seen wins.
        entries[childElement(e, "UUID")?.textContent.orEmpty()] = e
    }
    for (g in childElements(group).filter { it.tagName == "Group" }) {
        out[childElement(g, "UUID")?.textContent.orEmpty()] = g
        indexTree(g, out, entries)
    }
}

private fun timeOf(el: Element, field: String): Long =
    childElement(childElement(el, "Times") ?: return Long.MIN_VALUE, field)
        ?.textContent
        .let { KdbxTime.parseMillis(it) }
        ?: Long.MIN_VALUE

/** The latest LastModificationTime of [el] and every group or entry beneath it. */
private fun newestModification(el: Element): Long =
    childElements(el).filter { it.tagName == "Group" || it.tagName == "Entry" }
        .fold(timeOf(el, "LastModificationTime")) { acc, c -> maxOf(acc, newestModification(c)) }

private fun removeAllChildren(el: Element) {
    // Removes every child, including Times and History; the caller appends the replacement right
    // after.
    while (el.firstChild != null) el.removeChild(el.firstChild)
}

/** Copies the Group without its child groups/entries (spliced in afterwards). */
private fun KdbxDatabase.shallowGroup(src: Element): Element {
    val g = document.createElement("Group")
    childElements(src)
        .filter { it.tagName != "Group" && it.tagName != "Entry" }
        .forEach { g.appendChild(document.importNode(it, true)) }
    return g
}

private fun KdbxDatabase.copyGroupFields(src: Element, dst: Element) {
    for (name in listOf(
        "Name", "Notes", "IconID", "Times", "CustomIconUUID",
        "Tags", "EnableSearching", "IsExpanded", "LastTopVisibleEntry", "PreviousParentGroup",
    )) {
        // Fields absent in src are dropped from dst rather than kept, so dst mirrors src for these
        // names.
        childElements(dst).firstOrNull { it.tagName == name }?.let { dst.removeChild(it) }
        childElements(src).firstOrNull { it.tagName == name }
            ?.let { dst.appendChild(document.importNode(it, true)) }
    }
}

/** An entry version for the history collection: everything but its history. */
private fun KdbxDatabase.versionCopy(entry: Element): Element {
    val e = document.createElement("Entry")
    childElements(entry).filter { it.tagName != "History" }.forEach {
        e.appendChild(document.importNode(it, true))
    }
    return e
}

// endregion

// region string field helpers

private fun KdbxDatabase.importCopy(el: Element): Element =
    document.importNode(el, true) as Element

private fun setStringFieldOn(db: KdbxDatabase, entry: Element, key: String, value: String, protected: Boolean) {
    // Removes every duplicate of the key, so exactly one String with that key remains.
    for (e in childElements(entry).filter { it.tagName == "String" && childElement(it, "Key")?.textContent == key }) {
        entry.removeChild(e)
    }
    val s = db.document.createElement("String")
    s.appendChild(db.document.createElement("Key").apply { textContent = key })
    s.appendChild(
        db.document.createElement("Value").apply {
            textContent = value
            if (protected) setAttribute("Protected", "True")
        },
    )
    // Keep the field ahead of <History> when the entry has one.
    val hist = childElements(entry).firstOrNull { it.tagName == "History" }
    if (hist != null) entry.insertBefore(s, hist) else entry.appendChild(s)
}

private fun removeStringField(entry: Element, key: String) {
    for (e in childElements(entry).filter { it.tagName == "String" && childElement(it, "Key")?.textContent == key }) {
        entry.removeChild(e)
    }
}

// endregion

// region three-way field decision

/**
 * Field-level three-way decision between ours and theirs, guided by the
 * per-field [ancestor]. A field that only the losing side changed since the
 * ancestor gets the loser's value (or is removed) on [ours]; a field both
 * sides changed to different values is recorded in [conflicts] and the
 * winner's value stands. Returns whether any field value was applied to [ours].
 */
private fun KdbxDatabase.applyThreeWay(
    conflicts: MutableList<FieldConflict>,
    ours: Element,
    oursPlain: Map<String, String>,
    theirsPlain: Map<String, String>,
    oursFull: Map<String, Pair<String, Boolean>>,
    theirsFull: Map<String, Pair<String, Boolean>>,
    ancestor: Map<String, String>,
    otherWins: Boolean,
): Boolean {
    val winnerPlain = if (otherWins) theirsPlain else oursPlain
    val loserPlain = if (otherWins) oursPlain else theirsPlain
    val loserFull = if (otherWins) oursFull else theirsFull

    var applied = false
    // Set union keeps each key once, so a field added, removed or present on any side is judged
    // exactly once.
    val allKeys = ancestor.keys + loserPlain.keys + winnerPlain.keys
    for (field in allKeys) {
        val a = ancestor[field]
        val w = winnerPlain[field]
        val l = loserPlain[field]
        // A null on one side and a value at the ancestor counts as a change, so deleting a field
        // is a change like any other.
        val loserChanged = l != a
        val winnerChanged = w != a
        when {
            loserChanged && !winnerChanged -> {
                // Only the losing side changed this field: carry its value over.
                if (l == null) removeStringField(ours, field)
                else loserFull[field]?.let { setStringFieldOn(this, ours, field, l, it.second) }
                    ?: setStringFieldOn(this, ours, field, l, false)
                applied = true
            }
            // Both sides changed to the same value counts as agreement and is not flagged.
            loserChanged && winnerChanged && l != w -> {
                conflicts += FieldConflict(
                    entryTitleOf(ours),
                    field,
                    oursPlain[field].orEmpty(),
                    theirsPlain[field].orEmpty(),
                )
            }
        }
    }
    return applied
}

// endregion

// region CRDT history union

private fun unionHistoryEntries(e: Element): List<Element> =
    childElements(e).firstOrNull { it.tagName == "History" }
        ?.let { childElements(it).filter { inner -> inner.tagName == "Entry" } }
        ?: emptyList()

/**
 * Merges two entries' history lists as an append-only, time-ordered union keyed
 * by `Times.LastModificationTime`. Both sides' pre-merge versions survive
 * (no silent drop), and the losing side's live version is added as well.
 * Capped at the most recent [MAX_HISTORY].
 */
private fun KdbxDatabase.unionHistory(a: Element, b: Element, otherWins: Boolean): Element {
    val byTime = LinkedHashMap<String, Element>()
    fun add(e: Element) {
        // Versions without a modification time get a random key, so they are never merged with
        // each other and sort first, trimmed before timed ones.
        val key = childElements(e).firstOrNull { it.tagName == "Times" }
            ?.let { childElement(it, "LastModificationTime")?.textContent }
            ?: UUID.randomUUID().toString()
        // First writer wins: on equal timestamps our version is kept over theirs, and the loser's
        // live copy does not replace an existing history version.
        if (key !in byTime) byTime[key] = versionCopy(e)
    }
    unionHistoryEntries(a).forEach(::add)
    unionHistoryEntries(b).forEach(::add)
    // The losing side's live version joins the history.
    add(if (otherWins) a else b)
    val kept = byTime.keys
        .sortedBy { KdbxTime.parseMillis(it) ?: Long.MIN_VALUE }
        .takeLast(MAX_HISTORY)
    val history = document.createElement("History")
    for (t in kept) history.appendChild(byTime.getValue(t))
    return history
}

private const val MAX_HISTORY = 10

// endregion

// region DeletedObjects union

private fun deletedObjectsOf(topGroup: Element): Map<String, Long> {
    // DeletedObjects lives beside the top group under its parent element; a detached group yields
    // no tombstones.
    val root = topGroup.parentNode as? Element ?: return emptyMap()
    val del = childElements(root).firstOrNull { it.tagName == "DeletedObjects" } ?: return emptyMap()
    val out = HashMap<String, Long>()
    for (obj in childElements(del).filter { it.tagName == "DeletedObject" }) {
        val uuid = childElement(obj, "UUID")?.textContent ?: continue
        // A tombstone with an unparseable time is treated as deleted now, which beats any earlier
        // edit.
        out[uuid] = KdbxTime.parseMillis(childElement(obj, "DeletionTime")?.textContent)
            ?: System.currentTimeMillis()
    }
    return out
}

/** Folds the other side's tombstones into ours, for UUIDs we have no tombstone for. */
private fun KdbxDatabase.unionDeletedObjects(other: Map<String, Long>, selfDeleted: Map<String, Long>) {
    val missing = other.filterKeys { it !in selfDeleted }
    if (missing.isEmpty()) return
    val root = rootGroup.element.parentNode as? Element ?: return
    val del = childElements(root).firstOrNull { it.tagName == "DeletedObjects" }
        ?: document.createElement("DeletedObjects").also { root.appendChild(it) }
    for ((uuid, time) in missing) {
        val obj = document.createElement("DeletedObject")
        obj.appendChild(document.createElement("UUID").apply { textContent = uuid })
        obj.appendChild(document.createElement("DeletionTime").apply { textContent = KdbxTime.encodeMillis(time) })
        del.appendChild(obj)
    }
}

// endregion

// region passkey merge scoping

/** Same relying party AND user name AND credential AND user handle AND key material. */
private fun samePasskey(a: Passkey?, b: Passkey?): Boolean =
    when {
        // Two nulls compare equal here, so "no passkey on either side" is not a difference.
        a === b -> true
        a == null || b == null -> false
        else ->
            a.relyingParty == b.relyingParty &&
                a.username == b.username &&
                a.credentialId.contentEquals(b.credentialId) &&
                a.userHandle.contentEquals(b.userHandle) &&
                a.privateKeyPem == b.privateKeyPem
    }

private fun KdbxDatabase.allEntriesFlat(): List<KdbxEntry> =
    mutableListOf<KdbxEntry>().also { allEntriesFlatWalk(it, rootGroup) }

private fun allEntriesFlatWalk(out: MutableList<KdbxEntry>, g: KdbxGroup) {
    out += g.entries
    g.subgroups.forEach { allEntriesFlatWalk(out, it) }
}

/** Runs [body] without disturbing the entry's LastModificationTime field. */
private fun KdbxEntry.keepingModificationTime(body: () -> Unit) {
    val times = childElement(element, "Times")
    val saved = times?.let { childElement(it, "LastModificationTime")?.textContent }
    body()
    // The time is put back only if it existed before, so an entry with no Times gets none from
    // here.
    if (times != null && saved != null) {
        childElement(times, "LastModificationTime")?.textContent = saved
    }
}

/** How many passkeys in [other] are not byte-identical to their counterpart here. */
fun KdbxDatabase.incomingPasskeyCount(other: KdbxDatabase): Int {
    val mine = HashMap<String, Passkey>()
    allEntriesFlat().forEach { e -> e.passkey?.let { mine[e.uuid] = it } }
    return other.allEntriesFlat().count { e ->
        val p = e.passkey ?: return@count false
        // An entry absent here counts as incoming because mine[uuid] is null.
        !samePasskey(mine[e.uuid], p)
    }
}

/**
 * The merge with passkey changes cherry-picked: [applyPasskeys] = the user
 * accepted the import, so the merge proceeds as plain [merge]. On decline, any
 * passkey the merge would add, change, or remove is put back as it was here,
 * without touching the entry's modification time, while every other part of
 * the merge is kept. Implemented by capturing passkey state for all entries
 * (live + history) up front and reverting whatever the merge touched afterwards.
 */
fun KdbxDatabase.merge(other: KdbxDatabase, applyPasskeys: Boolean): MergeSummary {
    if (applyPasskeys) return merge(other)
    val before = HashMap<String, Passkey>()
    val knownHistory = HashMap<String, List<Passkey>>()
    for (e in allEntriesFlat()) {
        e.passkey?.let { before[e.uuid] = it }
        // The live passkey is included, so a version later pushed into history by the merge still
        // counts as known.
        knownHistory[e.uuid] = (listOf(e) + e.history).mapNotNull { it.passkey }
    }
    val summary = merge(other)
    for (e in allEntriesFlat()) {
        val now = e.passkey
        val was = before[e.uuid]
        when {
            // hasPasskey covers passkey data that fails to parse into a Passkey; it is removed as
            // an import too.
            was == null && (now != null || e.hasPasskey) ->
                e.keepingModificationTime { e.removePasskey() }
            was != null && !samePasskey(now, was) ->
                e.keepingModificationTime { e.setPasskey(was) }
        }
        // History: anything the merge brought in without a counterpart here is
        // also an import (a byte-equal pre-existing one is kept untouched).
        val known = knownHistory[e.uuid].orEmpty()
        for (h in e.history) {
            val pk = h.passkey
            // Skips history versions with no passkey data at all.
            if (pk == null && !h.hasPasskey) continue
            // Kept only when identical to a passkey this entry held before the merge; anything
            // else is stripped.
            if (pk != null && known.any { samePasskey(it, pk) }) continue
            h.keepingModificationTime { h.removePasskey() }
        }
    }
    return summary
}
// endregion
