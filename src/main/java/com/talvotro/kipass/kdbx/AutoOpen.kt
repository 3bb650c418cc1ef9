package com.talvotro.kipass.kdbx

import java.net.URLDecoder

/**
 * KeePass "AutoOpen" support.
 *
 * The AutoOpen group sits directly under the root (named `AutoOpen`), and
 * each entry stands for a database the device should unlock and watch
 * automatically at launch:
 *
 * ```
 * title     = <label shown in the picker / error messages>
 * url       = <path to the target .kdbx>   ← entry.url, NOT entry.username
 * password  = <target password>
 * UserName  = <path to the target's key file, or "">
 * custom field "IfDevice" (optional) = device allow-list, comma-separated
 * ```
 */
object AutoOpen {
    /** Name of the root group KeePass recognizes for auto-open targets. */
    const val GROUP_NAME = "AutoOpen"

    /**
     * Every well-formed AutoOpen target in [db], in group order. Entries
     * with an empty URL, or with neither a password nor a key file path,
     * are skipped. A target with an empty `IfDevice` applies to every device.
     */
    fun targets(db: KdbxDatabase): List<AutoOpenTarget> {
        val group = db.rootGroup.subgroups.firstOrNull { it.name == GROUP_NAME }
            ?: return emptyList()
        return group.entries.mapNotNull { e ->
            // path lives in the entry's URL; credentials in password/UserName.
            val path = e.url.trim()
            if (path.isEmpty()) return@mapNotNull null
            val key = e.username.trim()
            // A target needs at least one credential; the password is not trimmed, so whitespace
            // counts as a password.
            if (e.password.isEmpty() && key.isEmpty()) return@mapNotNull null
            AutoOpenTarget(
                title = e.title,
                path = path,
                password = e.password,
                keyFilePath = key, // "key file path" slot is the UserName field
                ifDevice = e.stringField("IfDevice"),
            )
        }
    }

    /**
     * Resolve an `{DB_DIR}`-relative or absolute target path against
     * [dbDir] (the watched database's directory, with or without a
     * trailing slash). Handles, in order:
     *
     * 1. literal `{DB_DIR}` substitution;
     * 2. `file://` URL → URL-decoded filesystem path;
     * 3. Windows-absolute (`C:\…`, `C:/…`, UNC `\\…`) pass-through;
     * 4. POSIX absolute path, normalized;
     * 5. otherwise join onto [dbDir] and normalize.
     */
    fun resolvePath(raw: String, dbDir: String): String {
        var p = raw.trim()
        while (true) {
            val idx = p.indexOf("{DB_DIR}", ignoreCase = true)
            if (idx < 0) break
            // Splice dbDir in place of the 8-char token; repeat so every occurrence is replaced,
            // matched case-insensitively. A dbDir containing the token itself would loop forever.
            p = p.substring(0, idx) + dbDir + p.substring(idx + 8)
        }
        if (p.startsWith("file://", ignoreCase = true)) {
            val s = p.substring("file://".length)
            // A malformed percent escape throws; then the undecoded remainder is used as is. Note
            // URLDecoder also turns '+' into a space.
            p = try {
                URLDecoder.decode(s, "UTF-8")
            } catch (_: Throwable) {
                s
            }
            if (p.startsWith("/") && isWindowsAbsolute(p.substring(1))) p = p.substring(1)
        }
        // Windows paths skip normalize, which only understands '/' and would mangle backslash
        // separators.
        if (isWindowsAbsolute(p)) return p
        if (p.startsWith("/")) return normalize(p)
        // Drop one trailing slash so the join doesn't yield "//"; normalize would collapse it
        // anyway.
        val base = if (dbDir.endsWith("/")) dbDir.dropLast(1) else dbDir
        return normalize("$base/$p")
    }

    /**
     * Whether an (optionally empty) `IfDevice` allow-list permits running
     * on [deviceName]. Empty → always true. Otherwise comma-separated:
     * positive tokens form an allow-list; `!name` tokens deny.
     */
    fun appliesToDevice(ifDevice: String, deviceName: String): Boolean {
        val trimmed = ifDevice.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        if (trimmed.isEmpty()) return true
        val positives = ArrayList<String>()
        for (item in trimmed) {
            if (item.startsWith("!")) {
                // A deny token wins immediately, even if the same name is also listed positively.
                if (item.substring(1) == deviceName) return false
            } else {
                positives.add(item)
            }
        }
        // Only deny tokens and none matched means every other device is allowed.
        return positives.isEmpty() || positives.contains(deviceName)
    }

    /** Write one target into [db], upserting by path (so it's idempotent). */
    fun setTarget(
        db: KdbxDatabase,
        title: String,
        path: String,
        password: String,
        keyFilePath: String = "",
        ifDevice: String = "",
    ): KdbxGroup {
        // Locate (or create) the root-level AutoOpen group.
        val group = db.rootGroup.subgroups.firstOrNull { it.name == GROUP_NAME }
            ?: db.rootGroup.addGroup(GROUP_NAME)

        // Upsert by path (carried in the entry's URL field).
        val entry = group.entries.firstOrNull { it.url == path } ?: group.addEntry()
        entry.title = title
        entry.url = path
        entry.username = keyFilePath
        entry.password = password
        // Clearing the field rather than storing "" keeps the entry identical to one never given
        // an allow-list.
        if (ifDevice.isEmpty()) entry.removeField("IfDevice")
        else entry.setStringField("IfDevice", ifDevice, protect = false)
        return group
    }

    /** Remove the target whose **URL** equals [path]. Returns whether one was removed. */
    fun removeTarget(db: KdbxDatabase, path: String): Boolean {
        val group = db.rootGroup.subgroups.firstOrNull { it.name == GROUP_NAME } ?: return false
        val entry = group.entries.firstOrNull { it.url == path } ?: return false
        // Only the first entry with this URL is removed; duplicates remain.
        group.remove(entry)
        return true
    }

    // ---- path helpers ----

    private fun isWindowsAbsolute(p: String): Boolean {
        if (p.startsWith("\\\\")) return true // UNC
        return p.length >= 3 && p[0].isLetter() && p[1] == ':' &&
            (p[2] == '\\' || p[2] == '/')
    }

    /** `.`/`..`/empty-component resolution on a `/`-separated path. */
    private fun normalize(path: String): String {
        val leading = if (path.startsWith("/")) "/" else ""
        val stack = ArrayList<String>()
        for (comp in path.split("/")) {
            when (comp) {
                "", "." -> {}
                ".." -> if (stack.isNotEmpty() && stack.last() != "..") {
                    stack.removeAt(stack.size - 1)
                } else if (leading.isEmpty()) {
                    stack.add("..") // relative paths keep leading ".."
                }
                else -> stack.add(comp)
            }
        }
        return leading + stack.joinToString("/")
    }
}
