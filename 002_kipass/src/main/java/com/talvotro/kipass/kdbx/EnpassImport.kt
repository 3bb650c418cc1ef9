package com.talvotro.kipass.kdbx

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Import an items.json export from Enpass.
 *
 * Field mapping:
 *   - type "username"/"email" → UserName (extra values become custom fields)
 *   - type "url"/"website"    → URL
 *   - type "password"         → Password; additional password fields → protected custom fields
 *   - type "totp"             → TOTP in standard `otpauth://` form
 *   - type "section"          → skipped (section headers, no data of their own)
 *   - anything else (text, phone, date, address, …) → plain custom field
 * Sensitive fields (`sensitive != 0`) are stored protected. Items with `trashed != 0` are counted
 * as skipped (not imported). An item's first folder ref (item.folders[0], looked up in the root
 * folders[] list) maps to a KeePass group of that title directly under [into].
 */
object EnpassImport {

    data class Result(val imported: Int, val skipped: Int)

    fun importJson(text: String, into: KdbxGroup): Result {
        /**
         * Nesting is checked before parsing, so over-deep input returns an empty result instead of
         * reaching the parser.
         */
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
        val items = root.optJSONArray("items") ?: return Result(0, 0)

        // Folder uuid → title map (root "folders" array).
        val folderTitle = HashMap<String, String>()
        root.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                val id = f.optString("uuid")
                // A folder without "title" falls back to "label"; a folder with neither maps to an
                // empty name and its items stay in [into].
                if (id.isNotEmpty()) folderTitle[id] = f.optString("title", f.optString("label", ""))
            }
        }

        var imported = 0
        var skipped = 0
        val groupCache = HashMap<String, KdbxGroup>()

        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // Trashed items count as skipped, as do items left with no title, username, password
            // or URL.
            if (item.optInt("trashed", 0) != 0) { skipped++; continue }
            val title = item.optString("title", "")
            val note = item.optString("note", "")
            val fields = item.optJSONArray("fields")

            var username = ""; var password = ""; var url = ""; var totp = ""
            val custom = ArrayList<Triple<String, String, Boolean>>() // label, value, protected
            if (fields != null) {
                for (j in 0 until fields.length()) {
                    val f = fields.optJSONObject(j) ?: continue
                    val type = f.optString("type").lowercase()
                    val label = f.optString("label", type).ifEmpty { type }
                    // A JSON null comes back from toString as the text "null", so it is turned
                    // into an empty value and dropped.
                    val value = f.opt("value")?.toString()?.takeIf { it != "null" } ?: ""
                    val sensitive = f.optInt("sensitive", 0) != 0
                    if (value.isEmpty()) continue
                    when (type) {
                        "password" -> if (password.isEmpty()) password = value else custom.add(Triple(label, value, true))
                        "username", "email" -> if (username.isEmpty()) username = value else custom.add(Triple(label, value, false))
                        "url", "website" -> if (url.isEmpty()) url = value else custom.add(Triple(label, value, false))
                        "totp" -> if (totp.isEmpty()) totp = value
                        "section" -> { /* section header, no data */ }
                        else -> custom.add(Triple(label, value, sensitive || type == "password"))
                    }
                }
            }
            // An item holding only notes, TOTP or custom fields is still skipped here.
            if (title.isEmpty() && username.isEmpty() && password.isEmpty() && url.isEmpty()) { skipped++; continue }

            // Destination group: follow item.folders[0] (a ref to root folders[]); [into] if none.
            var dest = into
            val farr = item.optJSONArray("folders")
            if (farr != null && farr.length() > 0) {
                val folderName = folderTitle[farr.optString(0)].orEmpty()
                // Groups are cached by title, so items sharing a folder title land in one group
                // even if their folder uuids differ.
                if (folderName.isNotEmpty()) dest = groupCache.getOrPut(folderName) { into.addGroup(folderName) }
            }

            // Entry name falls back to username, then URL, so an untitled item still gets a
            // visible name.
            val name = title.ifEmpty { username.ifEmpty { url } }
            val entry = dest.addEntry(name, username, password)
            if (url.isNotEmpty()) entry.url = url
            if (note.isNotEmpty()) entry.notes = note
            if (totp.isNotEmpty()) entry.setStringField("otp", normalizeTotp(totp, name), protect = true)
            for ((label, value, prot) in custom) {
                // Custom fields with an empty label are dropped.
                if (label.isNotEmpty()) entry.setStringField(uniqueKey(label, entry), value, protect = prot)
            }
            imported++
        }
        return Result(imported, skipped)
    }

    /** Avoid overwriting reserved keys / duplicate custom labels. */
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val reserved = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")
        // A label matching a standard key gets an " (Enpass)" suffix; a clash then numbers from 2,
        // e.g. "PIN", "PIN 2", "PIN 3".
        var key = if (label in reserved) "$label (Enpass)" else label
        var n = 2
        // Only non-empty fields count as taken, since empty values never reach this point.
        while (entry.stringField(key).isNotEmpty()) { key = "$label ${n++}" }
        return key
    }

    /**
     * Normalise an Enpass TOTP field to standard `otpauth://` form. A value that is already an
     * otpauth:// URI is kept; a bare secret is wrapped in a URI whose label is [label]
     * ("TOTP" when empty).
     */
    private fun normalizeTotp(value: String, label: String): String {
        val v = value.trim()
        if (v.startsWith("otpauth://", ignoreCase = true)) return v
        val secret = v.replace(" ", "")
        // URLEncoder encodes spaces as "+", which is swapped for %20 so the label reads correctly
        // in a URI path.
        val issuer = URLEncoder.encode(label.ifEmpty { "TOTP" }, "UTF-8").replace("+", "%20")
        return "otpauth://totp/$issuer?secret=$secret"
    }
}
