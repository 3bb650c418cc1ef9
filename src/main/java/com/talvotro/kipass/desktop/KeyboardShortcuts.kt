package com.talvotro.kipass.desktop

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key

// Rebindable in-app keyboard shortcuts.
//
// The effective binding is the action's built-in default unless the user overrode it; overrides
// are persisted as a string of the form "actionId=chord;actionId2=chord".
object KeyboardShortcuts {

    // Key names -> Compose Key, for matching key events.
    private val table: Map<String, Key> = buildMap {
        ('A'..'Z').forEachIndexed { i, c -> put(c.toString(), listOf(Key.A, Key.B, Key.C, Key.D, Key.E, Key.F, Key.G, Key.H, Key.I, Key.J, Key.K, Key.L, Key.M, Key.N, Key.O, Key.P, Key.Q, Key.R, Key.S, Key.T, Key.U, Key.V, Key.W, Key.X, Key.Y, Key.Z)[i]) }
        listOf(Key.Zero, Key.One, Key.Two, Key.Three, Key.Four, Key.Five, Key.Six, Key.Seven, Key.Eight, Key.Nine)
            .forEachIndexed { i, k -> put(i.toString(), k) }
        put("COMMA", Key.Comma); put("PERIOD", Key.Period); put("SLASH", Key.Slash)
        put("SEMICOLON", Key.Semicolon); put("MINUS", Key.Minus); put("EQUALS", Key.Equals)
        put("LEFTBRACKET", Key.LeftBracket); put("RIGHTBRACKET", Key.RightBracket); put("BACKSLASH", Key.Backslash)
    }

    private val labels = mapOf(
        "COMMA" to ",", "PERIOD" to ".", "SLASH" to "/", "SEMICOLON" to ";", "MINUS" to "-",
        "EQUALS" to "=", "LEFTBRACKET" to "[", "RIGHTBRACKET" to "]", "BACKSLASH" to "\\",
    )

    // Current overrides only (actions without an entry use their default).
    private var overrides: Map<String, KeyChord> = emptyMap()
    private var writer: ((String) -> Unit)? = null  // persists the serialized overrides string

    // Keys reserved for fixed commands; no override may use them without modifiers, unless it is
    // the action's own default chord.
    private val reservedKeys = setOf("A", "C", "V", "X", "Z", "Y", "Q", "W", "H", "M")

    // Keys that can be bound (letters, digits and the punctuation keys above).
    val supportedKeys: Set<String> get() = table.keys

    /** Short key label for tooltips / the settings row (e.g. COMMA -> ",", F -> "F"). */
    fun label(key: String): String = labels[key] ?: key

    /**
     * Maps a key press (with its modifiers) to the [KeyChord] it represents, or null. Always null
     * when [primary] is false.
     */
    fun chordOf(ev: KeyEvent, primary: Boolean): KeyChord? {
        if (!primary) return null
        // Linear scan by value; a key absent from the table, such as a function key, yields no
        // chord.
        val name = table.entries.firstOrNull { it.value == ev.key }?.key ?: return null
        return KeyChord(name, shift = ev.isShiftPressed, alt = ev.isAltPressed)
    }

    // ---- persistence wiring ----

    fun install(stored: String?, write: (String) -> Unit) {
        overrides = parseOverrides(stored)
        writer = write
    }

    /** Parses + re-validates a stored override string so corrupt data can never break shortcuts:
     *  drops unknown actions, unparsable and reserved chords, and any override that collides with
     *  another action's binding. */
    internal fun parseOverrides(raw: String?): Map<String, KeyChord> {
        if (raw.isNullOrBlank()) return emptyMap()
        val candidates = LinkedHashMap<String, KeyChord>()
        for (pair in raw.split(';')) {
            val i = pair.indexOf('=')
            // Zero or negative means no '=' or an empty action id, so the pair is skipped.
            if (i <= 0) continue
            val action = ShortcutAction.entries.firstOrNull { it.id == pair.substring(0, i).trim() } ?: continue
            val chord = KeyChord.parse(pair.substring(i + 1)) ?: continue
            if (reservedReason(action, chord) != null) continue
            // A repeated action id moves to the end with its latest chord.
            candidates.remove(action.id)
            candidates[action.id] = chord
        }
        // Earlier-wins dedup: a later candidate colliding with an accepted one is dropped.
        val out = LinkedHashMap<String, KeyChord>()
        for ((id, chord) in candidates) {
            val clash = ShortcutAction.entries.any { other ->
                other.id != id && (out[other.id] ?: (if (other.id in candidates) null else other.defaultChord)) == chord
            }
            if (!clash) out[id] = chord
        }
        // An override must not shadow another action's effective binding. Iterated until stable
        // because dropping one override brings back that action's default.
        var changed = true
        // Each pass can drop an override and restore that action's default, which may newly clash
        // with a remaining override, so looping ends only when a pass removes nothing.
        while (changed) {
            changed = false
            for (a in ShortcutAction.entries) {
                val chord = out[a.id] ?: continue
                val clash = ShortcutAction.entries.any { other ->
                    other != a && (out[other.id] ?: other.defaultChord) == chord
                }
                if (clash) { out.remove(a.id); changed = true }
            }
        }
        return out
    }

    /**
     * Produces the "id=chord;id=chord" form that parseOverrides reads back.
     */
    internal fun serializeOverrides(map: Map<String, KeyChord>): String =
        map.entries.joinToString(";") { "${it.key}=${it.value.serialize()}" }

    // ---- chord resolution ----

    fun chord(action: ShortcutAction): KeyChord = overrides[action.id] ?: action.defaultChord

    /**
     * True only while an entry exists; a chord equal to the default is never stored via set.
     */
    fun isCustom(action: ShortcutAction): Boolean = action.id in overrides

    /** The action [chord] currently triggers, or null. */
    fun actionFor(chord: KeyChord): ShortcutAction? =
        ShortcutAction.entries.firstOrNull { chord(it) == chord }

    // ---- validation + mutation ----

    sealed class Check {
        object Ok : Check()
        object Reserved : Check()  // a chord the app reserves
        data class Taken(val by: ShortcutAction) : Check()  // collides with another action
    }

    /** Reserved-chord rule (independent of collisions): reserved chords are off-limits, except a
     *  chord that's exactly the action's own default. */
    private fun reservedReason(action: ShortcutAction, chord: KeyChord): Check.Reserved? {
        // A default chord is always allowed, so resetting an action to a reserved default never
        // fails.
        if (chord == action.defaultChord) return null
        // Unmodified reserved letters are blocked; any Alt or Shift variant passes, except Shift+Z
        // below.
        if (!chord.alt && !chord.shift && chord.key in reservedKeys) return Check.Reserved
        // Shift+Z is reserved as well.
        if (!chord.alt && chord.shift && chord.key == "Z") return Check.Reserved
        return null
    }

    fun validate(action: ShortcutAction, chord: KeyChord): Check {
        reservedReason(action, chord)?.let { return it }
        // Compares against effective bindings, so a chord freed by another override counts as
        // available.
        val by = ShortcutAction.entries.firstOrNull { it != action && chord(it) == chord }
        return if (by != null) Check.Taken(by) else Check.Ok
    }

    /** Stores an override (or removes it when [chord] is the default). Returns the validation result
     *  — a non-Ok result means nothing was saved. */
    fun set(action: ShortcutAction, chord: KeyChord): Check {
        val c = validate(action, chord)
        if (c is Check.Ok) {
            val m = overrides.toMutableMap()
            // Setting the default removes the entry rather than storing it, so isCustom turns
            // false again.
            if (chord == action.defaultChord) m.remove(action.id) else m[action.id] = chord
            overrides = m
            // Before install the writer is null and changes stay in memory only.
            writer?.invoke(serializeOverrides(m))
        }
        return c
    }

    fun resetAll() {
        overrides = emptyMap()
        // An empty string parses back to no overrides, since blank input returns an empty map.
        writer?.invoke("")
    }
}
