package com.talvotro.kipass.kdbx

/**
 * Merges [others] into [keeper] within this database: `keeper` is snapshotted into its own history,
 * each of the others is added to `keeper`'s history as a version, and the others are then moved to
 * the Recycle Bin.
 *
 * [overrides] are the resolved values (any subset of "title"/"username"/"password"/"url"/"notes"/
 * "totp") and become `keeper`'s CURRENT values. [others]'s own current values were already added
 * into `keeper`'s history, so nothing is lost even when overridden.
 *
 * Attachments are copied across by name (keeper's existing name always wins). Empty fields on
 * `keeper` fill from the others (first non-empty wins); custom fields fill in when missing and tags
 * union. Returns how many entries were folded in (0 if [others] holds no entry other than [keeper]).
 */
fun KdbxDatabase.mergeEntries(
    others: List<KdbxEntry>,
    keeper: KdbxEntry,
    overrides: Map<String, String> = emptyMap()
): Int {
    // Comparing by uuid drops keeper if the caller passed it in the list, so it is never recycled
    // or merged into itself.
    val extras = others.filter { it.uuid != keeper.uuid }
    if (extras.isEmpty()) return 0

    // The snapshot must come before any fill or override so keeper's pre-merge values survive in
    // history.
    keeper.snapshotToHistory()
    for (other in extras) {
        keeper.addHistoryVersion(other)
        // Recomputed for each other, so an attachment added from an earlier duplicate also blocks
        // a same-named one from a later duplicate.
        val existing = attachments(this@mergeEntries, keeper).map { it.name }.toSet()
        for (att in attachments(this@mergeEntries, other)) {
            if (att.name !in existing) addAttachment(this@mergeEntries, att.name, att.data, into = keeper)
        }
        if (keeper.title.isEmpty()) keeper.title = other.title
        if (keeper.username.isEmpty()) keeper.username = other.username
        if (keeper.password.isEmpty()) keeper.password = other.password
        if (keeper.url.isEmpty()) keeper.url = other.url
        if (keeper.notes.isEmpty()) keeper.notes = other.notes
        if (keeper.stringField("otp").isEmpty() && other.stringField("otp").isNotEmpty()) {
            keeper.setStringField("otp", other.stringField("otp"), protect = true)
        }
        if (keeper.customIconUuid.isEmpty() && other.customIconUuid.isNotEmpty()) keeper.setCustomIcon(other.customIconUuid)
        for (cf in other.customFields) {
            if (cf.value.isNotEmpty() && keeper.stringField(cf.key).isEmpty()) {
                keeper.setStringField(cf.key, cf.value, cf.isProtected)
            }
        }
        keeper.tags = mergedTags(keeper.tags, other.tags)
    }

    // Overrides run after the fill loop so a resolved value wins over anything filled from the
    // others, including an empty string.
    overrides["title"]?.let { keeper.title = it }
    overrides["username"]?.let { keeper.username = it }
    overrides["password"]?.let { keeper.password = it }
    overrides["url"]?.let { keeper.url = it }
    overrides["notes"]?.let { keeper.notes = it }
    overrides["totp"]?.let { keeper.setStringField("otp", it, protect = true) }

    // Recycling happens last, after every value has been copied out of the others.
    for (other in extras) moveToRecycleBin(other)
    return extras.size
}

/** Comma-joined union of two tag strings, trimmed, case-insensitively deduped, order preserved. */
fun mergedTags(a: String, b: String): String {
    // Semicolons also split, so "a;b" plus "B" yields "a, b"; the first spelling seen is kept.
    val parts = (a + "," + b).split(',', ';').map { it.trim() }.filter { it.isNotEmpty() }
    val seen = HashSet<String>()
    val out = ArrayList<String>()
    for (p in parts) {
        val k = p.lowercase()
        if (seen.add(k)) out.add(p)
    }
    return out.joinToString(", ")
}
