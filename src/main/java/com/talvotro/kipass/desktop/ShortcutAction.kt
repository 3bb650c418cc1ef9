/*
 * Lists the rebindable keyboard actions with their default chords, and formats an action's current
 * chord for display, using Mac style when the os.name property contains "mac".
 */
package com.talvotro.kipass.desktop

enum class ShortcutAction(val id: String, val defaultKey: String, val defaultShift: Boolean = false, val defaultAlt: Boolean = false) {
  SEARCH("search", "F"),
  NEW_ENTRY("newEntry", "N"),
  COPY_PASSWORD("copyPassword", "C"),
  /**
   * Shares key C with COPY_PASSWORD, so only Shift tells the two defaults apart.
   */
  COPY_USERNAME("copyUsername", "C", defaultShift = true),
  COPY_TOTP("copyTotp", "T"),
  CUT("cut", "X"),
  PASTE("paste", "V"),
  DUPLICATE("duplicate", "D"),
  PREFERENCES("preferences", "COMMA"),
  ;

  val defaultChord: KeyChord
    get() = KeyChord(defaultKey, defaultShift, defaultAlt)
}

/** The chord [action] answers to now, as shown to the user (e.g. "Ctrl+Shift+C"). */
fun shortcutLabel(action: ShortcutAction): String =
    KeyboardShortcuts.chord(action).display(System.getProperty("os.name")?.lowercase()?.contains("mac") == true)
