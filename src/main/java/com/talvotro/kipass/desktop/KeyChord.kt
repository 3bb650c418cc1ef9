package com.talvotro.kipass.desktop

/**
 * One keyboard shortcut chord. [key] is a canonical key label (see [KeyboardShortcuts]); the
 * platform accelerator modifier (⌘ on macOS, Ctrl on Windows/Linux) is implied and not stored.
 */
data class KeyChord(
    val key: String,
    val shift: Boolean = false,
    val alt: Boolean = false,
) {
    /**
     * The order is shift, alt, key, for example "shift+alt+K". Parse accepts the modifiers in any
     * order.
     */
    fun serialize(): String = buildList {
        if (shift) add("shift")
        if (alt) add("alt")
        add(key)
    }.joinToString("+")

    fun display(mac: Boolean = false): String {
        val k = KeyboardShortcuts.label(key)
        // Mac order is ⌥⇧⌘ followed by the key, for example alt+shift+K becomes "⌥⇧⌘K".
        return if (mac) {
            (if (alt) "⌥" else "") + (if (shift) "⇧" else "") + "⌘" + k
        } else {
            buildList {
                add("Ctrl")
                if (alt) add("Alt")
                if (shift) add("Shift")
                add(k)
            }.joinToString("+")
        }
    }

    companion object {
        fun parse(s: String): KeyChord? {
            // Blank segments are dropped, so "shift++K" parses like "shift+K", and "+" alone gives
            // null.
            val parts = s.split('+').map { it.trim() }.filter { it.isNotEmpty() }
            if (parts.isEmpty()) return null
            // The key is matched upper-cased and the modifiers lower-cased, so "Shift+k" is
            // accepted.
            val key = parts.last().uppercase()
            if (key !in KeyboardShortcuts.supportedKeys) return null
            val mods = parts.dropLast(1).map { it.lowercase() }
            // Only "shift" and "alt" are accepted as modifiers; anything else rejects the chord.
            if (mods.any { it != "shift" && it != "alt" }) return null
            return KeyChord(key, shift = "shift" in mods, alt = "alt" in mods)
        }
    }
}
