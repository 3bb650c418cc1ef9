package com.talvotro.kipass.desktop

/**
 * Per-key "recently used" entry list. Each entry UUID recorded is prepended to a
 * small MRU list scoped by [baseKey], so separate scopes keep separate orderings.
 *
 * Stored format: newline-joined UUIDs under [Prefs] key `recent_entries::<baseKey>`.
 */
object RecentEntriesStore {
    /**
     * Upper bound on stored UUIDs per scope; older ones drop off the end.
     */
    private const val MAX = 12

    private fun key(baseKey: String): String = "recent_entries::$baseKey"

    /** Returns the persisted MRU list (most-recent first), oldest entries at the end.
     *  Empty list if nothing recorded for [baseKey]. */
    fun recent(baseKey: String): List<String> {
        val raw = Prefs.getString(key(baseKey), "")
        if (raw.isEmpty()) return emptyList()
        // Empty segments are filtered out so stray blank lines never appear as UUIDs.
        return raw.split('\n').filter { it.isNotEmpty() }
    }

    /** Record a use of [uuid] under [baseKey]. Moves it to the front (dedup), trims to
     *  [MAX] entries and writes the result back through Prefs. */
    fun record(baseKey: String, uuid: String) {
        // An empty UUID would read back as a blank segment and be filtered out, so it is ignored
        // here.
        if (uuid.isEmpty()) return
        val current = recent(baseKey).toMutableList()
        // Removing the UUID first keeps each one in the list at most once.
        current.removeAll { it == uuid }
        current.add(0, uuid)
        // Removes from the tail, which holds the oldest entries.
        while (current.size > MAX) current.removeAt(current.size - 1)
        Prefs.putString(key(baseKey), current.joinToString("\n"))
    }
}
