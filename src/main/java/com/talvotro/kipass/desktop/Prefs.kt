package com.talvotro.kipass.desktop

import org.json.JSONObject
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet

/**
 * Simple JSON-backed preferences store.
 *
 * File location:
 *  - Windows: %LOCALAPPDATA%\Kipass\prefs.json
 *  - macOS/Linux: ~/.kipass/prefs.json
 */
object Prefs {
    /**
     * Resolved once on first access. The result of mkdirs is ignored, so a directory that cannot
     * be created only shows up later as a failed read or a swallowed write.
     */
    private val file: File by lazy {
        // A missing os.name becomes "", which matches no branch and selects the home-directory
        // layout.
        val osName = (System.getProperty("os.name") ?: "").lowercase()
        val dir = when {
            osName.contains("win") -> {
                // If LOCALAPPDATA is unset, the path is rebuilt from user.home, e.g.
                // C:\Users\x\AppData\Local\Kipass.
                val appData = System.getenv("LOCALAPPDATA")
                    ?: "${System.getProperty("user.home")}\\AppData\\Local"
                File(appData, "Kipass")
            }
            else -> File(System.getProperty("user.home"), ".kipass")
        }.apply { mkdirs() }
        File(dir, "prefs.json")
    }

    /**
     * Read from disk only once per process, so later changes to the file by another process are
     * not seen. An unreadable or malformed file yields an empty object: every getter then returns
     * its default, and the next put rewrites the file with only the keys held in memory.
     */
    private val json: JSONObject by lazy {
        try {
            // A missing file, or a path that is a directory, starts from an empty object rather
            // than failing.
            if (file.isFile) JSONObject(file.readText(Charsets.UTF_8)) else JSONObject()
        } catch (e: Throwable) { JSONObject() }
    }

    /**
     * Every change rewrites the whole JSON document. Both the write and the permission change are
     * swallowed on failure, so the in-memory value still changes even when nothing reaches disk.
     */
    private fun save() {
        try {
            file.writeText(json.toString(), Charsets.UTF_8)
            // Applied after each write. On filesystems without POSIX attributes this throws and is
            // ignored by the catch below.
            Files.setPosixFilePermissions(
                file.toPath(),
                EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)
            )
        } catch (e: Throwable) { /* best-effort */ }
    }

    /**
     * The default applies only when the key is absent. A present key is returned as stored, with
     * no clamping or validation here.
     */
    private fun getInt(k: String, d: Int) = if (json.has(k)) json.getInt(k) else d
    private fun getBool(k: String, d: Boolean) = if (json.has(k)) json.getBoolean(k) else d
    private fun getStr(k: String, d: String) = if (json.has(k)) json.getString(k) else d
    /**
     * Each setter call costs one full file write. Setting several values in a row means several
     * rewrites.
     */
    private fun put(k: String, v: Any) { json.put(k, v); save(); revision.intValue++ }

    /** Counts the writes: a composition that reads it (the menu bar) is redrawn when a setting changes. */
    val revision = androidx.compose.runtime.mutableIntStateOf(0)

    /** Read/write a raw preference string. */
    fun getString(k: String, d: String): String = getStr(k, d)
    /**
     * Raw access uses the same flat top-level namespace as the typed properties, so a key here can
     * overwrite one of them.
     */
    fun putString(k: String, v: String) = put(k, v)
    /**
     * Skips the rewrite when the key is already absent.
     */
    fun remove(k: String) { if (json.has(k)) { json.remove(k); save() } }

    // ── Appearance ────────────────────────────────────────────────────────
    var appearance: String
        get() = getStr("appearance", "system")
        set(v) = put("appearance", v)

    // ── Security ──────────────────────────────────────────────────────────
    var autoLockSeconds: Int
        get() = getInt("autoLockSeconds", 60)
        set(v) = put("autoLockSeconds", v)
    /**
     * The related lead and delay values below are only read or written here. Nothing in this file
     * links them to their toggles.
     */
    var blurBeforeLock: Boolean
        get() = getBool("blurBeforeLock", true)
        set(v) = put("blurBeforeLock", v)
    var blurBeforeLockLead: Int
        get() = getInt("blurBeforeLockLead", 5)
        set(v) = put("blurBeforeLockLead", v)
    var clipboardClearSeconds: Int
        get() = getInt("clipboardClearSeconds", 30)
        set(v) = put("clipboardClearSeconds", v)
    // How long a file dragged out of an entry stays on disk.
    var dragOutKeepSeconds: Int
        get() = getInt("dragOutKeepSeconds", 60)
        set(v) = put("dragOutKeepSeconds", v)
    // Windows Hello protection toggle for the settings UI.
    var helloProtectionEnabled: Boolean
        get() = getBool("helloProtectionEnabled", false)
        set(v) = put("helloProtectionEnabled", v)
    /**
     * This defaults to true, unlike most security toggles here, which default off.
     */
    var lockOnFocusLoss: Boolean
        get() = getBool("lockOnFocusLoss", true)
        set(v) = put("lockOnFocusLoss", v)
    var lockOnFocusLossDelay: Int
        get() = getInt("lockOnFocusLossDelay", 30)
        set(v) = put("lockOnFocusLossDelay", v)
    /** Auto-save enabled/disabled (default true). Persisted across restarts so
     *  the user choice sticks. */
    var autoSave: Boolean
        get() = getBool("autoSave", true)
        set(v) = put("autoSave", v)

    // ── Generator presets ─────────────────────────────────────────────────
    var generatorComplexity: Int
        get() = getInt("generatorComplexity", 3)
        set(v) = put("generatorComplexity", v)
    /**
     * The stored value is not clamped. Only maxBackups and backupReminderDays are clamped, and
     * only on write.
     */
    var generatorLength: Int
        get() = getInt("generatorLength", 20)
        set(v) = put("generatorLength", v)
    /**
     * Getters never clamp. A value written through putString or edited by hand is returned
     * unchecked even where the setter clamps.
     */
    var generatorDicewareLang: String
        get() = getStr("generatorDicewareLang", "en")
        set(v) = put("generatorDicewareLang", v)

    // ── Online features ──────────────────────────────────────────────────
    // Master gate for online features (opt-in, default OFF).
    var internetEnabled: Boolean
        get() = getBool("internetEnabled", false)
        set(v) = put("internetEnabled", v)
    /** Whether the vault/manifest may be written over the network. FLAT KEY,
     *  never nested under an `internet.*` object — [getStr] reads a top-level
     *  key and would make it silently unreadable otherwise. Default false:
     *  read/download-only. */
    var internetDbReadWrite: Boolean
        get() = getBool("internetDbReadWrite", false)
        set(v) = put("internetDbReadWrite", v)
    /** Whether connect/open-URL of a REMOTE entry requires re-authentication.
     *  Flat key, same reason as [internetDbReadWrite]. Default false. */
    var remoteSecretsRequireBiometry: Boolean
        get() = getBool("remoteSecretsRequireBiometry", false)
        set(v) = put("remoteSecretsRequireBiometry", v)

    // ── Background sync ──────────────────────────────────────────────────
    // Flat keys, like internetEnabled: getStr() has no nested-dotted-key
    // support, so a JSON object here would read back as its declared default.
    /** Master gate for unattended background sync. Default false (opt-in). */
    var backgroundSyncEnabled: Boolean
        get() = getBool("backgroundSyncEnabled", false)
        set(v) = put("backgroundSyncEnabled", v)
    /** Background sync interval in minutes. Default hourly. */
    var backgroundSyncIntervalMinutes: Int
        get() = getInt("backgroundSyncIntervalMinutes", 60)
        set(v) = put("backgroundSyncIntervalMinutes", v)
    /** Derived: write access on, background sync on, and
     *  [remoteSecretsRequireBiometry] off. */
    val backgroundSyncAllowed: Boolean
        get() = internetDbReadWrite && backgroundSyncEnabled && !remoteSecretsRequireBiometry

    // ── Network side-effects ─────────────────────────────────────────────
    // Each ships default-OFF and is a separate, independently-revocable opt-in.
    var breachCheckEnabled: Boolean
        get() = getBool("breachCheckEnabled", false)
        set(v) = put("breachCheckEnabled", v)
    /**
     * This is independent of internetEnabled. Nothing in this file combines them.
     */
    var faviconEnabled: Boolean
        get() = getBool("faviconEnabled", false)
        set(v) = put("faviconEnabled", v)

    // ── LAN-only sync ────────────────────────────────────────────────────
    var lanSyncEnabled: Boolean
        get() = getBool("lanSyncEnabled", false)
        set(v) = put("lanSyncEnabled", v)

    // ── Password list view ───────────────────────────────────────────────
    /** Sort field for the password list, by the field's `name`. Persisted
     *  across restarts (like auto-save) so the chosen order sticks. */
    var sortField: String
        get() = getStr("sortField", "title")
        set(v) = put("sortField", v)
    /** Sort direction for [sortField]: true = ascending. */
    var sortAscending: Boolean
        get() = getBool("sortAscending", true)
        set(v) = put("sortAscending", v)

    // ── Language override ────────────────────────────────────────────────
    /** Explicit app-language tag ("en", "de", ...) or "" when none is set. */
    var language: String
        get() = getStr("language", "")
        set(v) = put("language", v)
    /** Set once I18n has moved a stored plain "sr" to "sr_Latn". */
    var serbianScriptMigrated: Boolean
        get() = getBool("serbianScriptMigrated", false)
        set(v) = put("serbianScriptMigrated", v)

    // ── Safety ───────────────────────────────────────────────────────────
    /** Persisted toggle for auto-backup on save. Default OFF. */
    var backupBeforeSaving: Boolean
        get() = getBool("backupBeforeSaving", false)
        set(v) = put("backupBeforeSaving", v)
    /** Backup rotation cap, 1–100 / default 10. */
    var maxBackups: Int
        get() = getInt("maxBackups", 10)
        set(v) = put("maxBackups", v.coerceIn(1, 100))
    // Backup reminder interval in days. Default 30, clamped to 0–365.
    var backupReminderDays: Int
        get() = getInt("backupReminderDays", 30)
        set(v) = put("backupReminderDays", v.coerceIn(0, 365))
    /**
     * This defaults to true, so the password is required after a restart unless the user turns it
     * off.
     */
    var requirePasswordAfterRestart: Boolean
        get() = getBool("requirePasswordAfterRestart", true)
        set(v) = put("requirePasswordAfterRestart", v)
    var rememberBiometricsByDefault: Boolean
        get() = getBool("rememberBiometricsByDefault", false)
        set(v) = put("rememberBiometricsByDefault", v)

    // ── Accessibility ────────────────────────────────────────────────────
    /** Master accessibility-enhancements toggle (default OFF). When ON, enables
     *  redundant aids on top of the standard ones. */
    var accessibilityEnhancements: Boolean
        get() = getBool("accessibilityEnhancements", false)
        set(v) = put("accessibilityEnhancements", v)

    // ── Quick access ─────────────────────────────────────────────────────
    // Global-hotkey launcher, default OFF. [quickAccessChord] is the key chord.
    var quickAccessEnabled: Boolean
        get() = getBool("quickAccessEnabled", false)
        set(v) = put("quickAccessEnabled", v)
    /**
     * The chord is returned as the raw stored string. Parsing and validation are left to the
     * caller.
     */
    var quickAccessChord: String
        get() = getStr("quickAccessChord", "CTRL+SHIFT+SPACE")
        set(v) = put("quickAccessChord", v)

    // ── Keyboard shortcuts ───────────────────────────────────────────────
    /** Rebound shortcuts as KeyboardShortcuts writes them ("actionId=chord;…"), "" for none. */
    var keyboardShortcuts: String
        get() = getStr("keyboardShortcuts", "")
        set(v) = put("keyboardShortcuts", v)

    // ── Screen protection ────────────────────────────────────────────────
    // Default ON.
    var screenCaptureProtection: Boolean
        get() = getBool("screenCaptureProtection", true)
        set(v) = put("screenCaptureProtection", v)

    // ── Camouflage & stealth mode ────────────────────────────────────────
    var camouflageEnabled: Boolean
        get() = getBool("camouflageEnabled", false)
        set(v) = put("camouflageEnabled", v)
    /**
     * These values live in plain JSON, so anyone who can read prefs.json can read them.
     */
    var camouflageFacade: String
        get() = getStr("camouflageFacade", "calculator")
        set(v) = put("camouflageFacade", v)
    /**
     * The default applies whenever the key is absent, including after the file was reset to empty
     * by a failed parse.
     */
    var camouflageCode: String
        get() = getStr("camouflageCode", "666")
        set(v) = put("camouflageCode", v)
    /**
     * The extension is stored without a leading dot, as the default "dat" shows.
     */
    var camouflageExt: String
        get() = getStr("camouflageExt", "dat")
        set(v) = put("camouflageExt", v)
    /** Camouflage file declarations, stored here in prefs (owner-only file)
     *  rather than in the encrypted DB. "" when none is set. */
    var camouflageFileMap: String
        get() = getStr("camouflageFileMap", "")
        set(v) = put("camouflageFileMap", v)

    // ── App-icon override ────────────────────────────────────────────────
    var appIconName: String
        get() = getStr("appIconName", "")
        set(v) = put("appIconName", v)

}
