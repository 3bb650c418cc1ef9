package com.talvotro.kipass.kdbx

import org.json.JSONArray
import org.json.JSONObject

/**
 * Import records from a 1Password 1PIF export (the `.1pif` interchange file) into a [KdbxGroup].
 *
 * 1PIF is newline-delimited JSON: one record per line, with separator lines that start with `***`.
 * Each record carries its useful data under `secureContents` — `fields` (username and password
 * designated fields), `URLs`/`location`, `notesPlain`, and repeating `sections` with custom fields.
 */
object OnePifImport {

    data class Result(val imported: Int, val skipped: Int)

    fun looksLike1pif(text: String): Boolean {
        val t = text.trimStart()
        /**
         * && binds tighter than ||, so either a separator-led file or a bare JSON record
         * mentioning secureContents qualifies.
         */
        return t.startsWith("***") && t.contains("secureContents") ||
            t.startsWith("{") && t.contains("\"secureContents\"")
    }

    fun importText(text: String, into: KdbxGroup): Result {
        var imported = 0
        var skipped = 0
        for (line in text.split(Regex("\\r?\\n"))) {
            val s = line.trim()
            if (s.isEmpty() || s.startsWith("***")) continue
            if (!JsonSafety.depthOK(s)) continue
            // Lines that fail to parse are dropped without counting toward skipped, which only
            // counts parsed records that carry nothing usable.
            val rec = runCatching { JSONObject(s) }.getOrNull() ?: continue
            if (importRecord(rec, into)) imported++ else skipped++
        }
        return Result(imported, skipped)
    }

    private fun importRecord(rec: JSONObject, into: KdbxGroup): Boolean {
        val sc = rec.optJSONObject("secureContents") ?: JSONObject()
        val title = rec.optString("title", "")
        var user = ""
        var pass = ""
        sc.optJSONArray("fields")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                // The first non-empty username or password wins; later designated duplicates are
                // ignored.
                when (f.optString("designation")) {
                    "username" -> if (user.isEmpty()) user = f.optString("value", "")
                    "password" -> if (pass.isEmpty()) pass = f.optString("value", "")
                }
            }
        }
        // Older records keep the password directly under secureContents instead of in a designated
        // field.
        if (pass.isEmpty()) pass = sc.optString("password", "")
        var url = rec.optString("location", "")
        if (url.isEmpty()) sc.optJSONArray("URLs")?.optJSONObject(0)?.let { url = it.optString("url", "") }
        val notes = sc.optString("notesPlain", "")

        // Custom fields from section fields (v).
        val custom = ArrayList<Triple<String, String, Boolean>>() // label, value, protected
        sc.optJSONArray("sections")?.let { secs ->
            for (s in 0 until secs.length()) {
                val sec = secs.optJSONObject(s) ?: continue
                val fields = sec.optJSONArray("fields") ?: continue
                for (i in 0 until fields.length()) {
                    val f = fields.optJSONObject(i) ?: continue
                    // opt returns JSONObject.NULL for an explicit null, whose toString is "null",
                    // so that text is treated as an empty value and the field is dropped.
                    val v = f.opt("v")?.toString()?.takeIf { it != "null" } ?: ""
                    if (v.isEmpty()) continue
                    val label = f.optString("t", "").ifEmpty { f.optString("n", "").ifEmpty { "field" } }
                    custom.add(Triple(label, v, f.optString("k") == "concealed"))
                }
            }
        }

        // A record needs at least a title, user, password or URL; notes or custom fields alone do
        // not make an entry.
        if (title.isEmpty() && user.isEmpty() && pass.isEmpty() && url.isEmpty()) return false
        // With no title, the username becomes the entry title.
        val e = into.addEntry(title.ifEmpty { user }, user, pass)
        if (url.isNotEmpty()) e.url = url
        if (notes.isNotEmpty()) e.notes = notes
        for ((label, value, prot) in custom) {
            e.setStringField(uniqueKey(label, e), value, prot)
        }
        return true
    }

    // Avoids clashing with the standard KDBX fields and with fields already set on the entry.
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val reserved = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")
        var key = if (label in reserved) "$label (1Password)" else label
        var n = 2
        // A suffixed key can still be taken, so the loop probes "label 2", "label 3" and so on
        // until stringField returns empty; it tries the raw label, not the "(1Password)" form,
        // once past the first try.
        while (entry.stringField(key).isNotEmpty()) { key = "$label $n"; n++ }
        return key
    }
}
