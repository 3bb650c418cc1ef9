package com.talvotro.kipass.desktop

import java.io.File
import org.json.JSONObject

/**
 * Hides the recent local bases while camouflage is on: each `.kdbx` that is not open is renamed to the same name
 * with [Prefs.camouflageExt], and [Prefs.camouflageFileMap] keeps the disguised → original paths
 * (JSON) so [restore] can rename them back.
 */
object CamouflageFiles {
    fun disguise() {
        // An unreadable stored map starts empty; a readable one is extended, so files disguised
        // earlier stay listed for restore.
        val map = runCatching { JSONObject(Prefs.camouflageFileMap) }.getOrDefault(JSONObject())
        for (r in Recents.all()) {
            val f = r.file
            if (r.remoteId != null || !f.isFile || !f.name.endsWith(".kdbx", ignoreCase = true)) continue
            // An open base keeps its name: its next save writes to that path.
            if (VaultSessions.vaults.any { it.file.absoluteFile == f.absoluteFile }) continue
            val hidden = File(f.parentFile, f.nameWithoutExtension + "." + Prefs.camouflageExt)
            // An existing disguised name is never overwritten, and only a rename that succeeded
            // gets an entry.
            if (!hidden.exists() && f.renameTo(hidden)) map.put(hidden.path, f.path)
        }
        // An empty map is stored as an empty string rather than "{}".
        Prefs.camouflageFileMap = if (map.isEmpty) "" else map.toString()
    }

    fun restore() {
        val map = runCatching { JSONObject(Prefs.camouflageFileMap) }.getOrNull() ?: return
        // The keys are copied first because entries are removed while looping.
        for (hidden in map.keySet().toList()) {
            val original = File(map.getString(hidden))
            // A name taken again in the meantime keeps the disguised file where it is.
            if (!original.exists() && File(hidden).renameTo(original)) map.remove(hidden)
        }
        // Entries whose rename failed stay stored, so a later restore retries them.
        Prefs.camouflageFileMap = if (map.isEmpty) "" else map.toString()
    }
}
