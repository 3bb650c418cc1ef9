package com.talvotro.kipass.kdbx

import org.json.JSONArray
import org.json.JSONObject

/**
 * Import a 1Password **1PIF** export. The legacy format is one JSON object per
 * line; some are preceded by a `***vault***` marker line, others are plain JSON
 * lines.
 *
 * Maps username/password/URL/notes into the KDBX strings and keeps custom fields.
 */
object OnePifImport {

    /** True when [text] looks like a 1PIF export rather than another format. */
    fun looksLike1pif(text: String): Boolean {
        // Leading whitespace is ignored so an indented first line still matches.
        val t = text.trimStart()
        return (t.startsWith("***") && t.contains("secureContents")) ||
            (t.startsWith("{") && t.contains("\"secureContents\""))
    }

    data class Result(val imported: Int, val skipped: Int)

    /**
     * Import into [into]. Returns counts so callers can report accurately.
     */
    fun importText(text: String, into: KdbxGroup): Result {
        var imported = 0
        var skipped = 0
        for (raw in text.split(Regex("\\r?\\n"))) {
            val line = raw.trim()
            // Marker lines carry no record; a JSON line that fails to parse is also dropped here
            // and counts toward neither imported nor skipped.
            if (line.isEmpty() || line.startsWith("***")) continue
            if (!JsonSafety.depthOK(line)) continue
            val rec = runCatching { JSONObject(line) }.getOrNull() ?: continue
            if (importRecord(rec, into)) imported++ else skipped++
        }
        return Result(imported, skipped)
    }

    private fun importRecord(rec: JSONObject, into: KdbxGroup): Boolean {
        val sc = rec.optJSONObject("secureContents") ?: JSONObject()
        val title = rec.optString("title", "")
        var username = ""
        var password = ""
        sc.optJSONArray("fields")?.let { fields ->
            for (i in 0 until fields.length()) {
                val f = fields.optJSONObject(i) ?: continue
                when (f.optString("designation")) {
                    "username" -> if (username.isEmpty()) username = f.optString("value", "")
                    "password" -> if (password.isEmpty()) password = f.optString("value", "")
                }
            }
        }
        // Designated fields win; the flat "password" value is only a fallback when none supplied
        // one.
        if (password.isEmpty()) password = sc.optString("password", "")
        var url = rec.optString("location", "")
        if (url.isEmpty()) {
            // Only the first URLs item is read, and only when "location" is empty.
            sc.optJSONArray("URLs")?.optJSONObject(0)?.let { url = it.optString("url", "") }
        }
        val notes = sc.optString("notesPlain", "")

        // Custom fields from concealed/string `sections`.
        val custom = ArrayList<Triple<String, String, Boolean>>()
        sc.optJSONArray("sections")?.let { sections ->
            for (s in 0 until sections.length()) {
                val section = sections.optJSONObject(s) ?: continue
                val fields = section.optJSONArray("fields") ?: continue
                for (fi in 0 until fields.length()) {
                    val f = fields.optJSONObject(fi) ?: continue
                    // A JSON null in "v" stringifies as "null", so it is treated as empty and the
                    // field is dropped rather than stored as that text.
                    val v = f.opt("v")?.toString()?.takeIf { it != "null" } ?: ""
                    if (v.isEmpty()) continue
                    // Label falls back from "t" to "n" to the literal "field"; duplicates are
                    // separated by uniqueKey.
                    val label = f.optString("t", "").ifEmpty { f.optString("n", "").ifEmpty { "field" } }
                    custom += Triple(label, v, f.optString("k") == "concealed")
                }
            }
        }

        // A record with only notes or custom fields is counted as skipped, not imported.
        if (title.isEmpty() && username.isEmpty() && password.isEmpty() && url.isEmpty()) return false

        // When the title is empty the username becomes the entry title, so the entry is not left
        // unnamed.
        val entry = into.addEntry(title.ifEmpty { username }, username, password)
        if (url.isNotEmpty()) entry.url = url
        if (notes.isNotEmpty()) entry.notes = notes
        for ((label, value, prot) in custom) entry.setStringField(uniqueKey(label, entry), value, prot)
        return true
    }

    // Reserved KeePass keys get a " (1Password)" suffix, other labels are
    // sanitised; keys already in use on the entry get a numeric suffix.
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val reserved = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")
        var key = if (label in reserved) "$label (1Password)" else ImportFieldLabel.safe(label)
        var n = 2
        // The loop ends only when a free key is found; a collision on "X (1Password)" retries as
        // "X 2", "X 3" from the raw label, not the suffixed one.
        while (entry.stringField(key).isNotEmpty()) key = ImportFieldLabel.safe("$label $n").also { n++ }
        return key
    }
}
