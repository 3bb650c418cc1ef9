package com.talvotro.kipass.kdbx

import java.net.URLEncoder
import org.json.JSONObject

/**
 * Import an unencrypted Bitwarden JSON export (`"encrypted": false`).
 *
 * Field mapping:
 *   - name / notes                → Title / Notes
 *   - login.username / .password  → UserName / Password
 *   - login.uris[0]               → URL; further URIs → additional URLs (`KP2A_URL*` fields)
 *   - login.totp                  → `otp` field in standard `otpauth://` form (protected)
 *   - fields[] (0 text, 1 hidden, 2 boolean) → custom fields; hidden ones protected
 *   - card / identity objects     → one custom field per non-empty value; card number, code and
 *                                   identity ID numbers protected
 * An item's `folderId` (looked up in the root folders[] list) maps to a group of that name
 * directly under [into]; items without a folder land in [into].
 */
object BitwardenImport {

    /**
     * Slots in items[] that are not objects add to neither count.
     */
    data class Result(val imported: Int, val skipped: Int)

    /** Card/identity keys whose values are stored protected. */
    private val sensitive = setOf("number", "code", "ssn", "passportNumber", "licenseNumber")

    fun importJson(text: String, into: KdbxGroup): Result {
        // Over-deep or malformed input, or no items array, gives zero counts instead of throwing.
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
        val items = root.optJSONArray("items") ?: return Result(0, 0)

        // Folder id → name map (root "folders" array).
        val folderName = HashMap<String, String>()
        root.optJSONArray("folders")?.let { arr ->
            for (i in 0 until arr.length()) {
                val f = arr.optJSONObject(i) ?: continue
                val id = f.optString("id", "")
                // Folders without an id are dropped. A repeated id keeps the name of the last one.
                if (id.isNotEmpty()) folderName[id] = f.optString("name", "")
            }
        }

        var imported = 0
        var skipped = 0
        /**
         * Keyed by folder name, so two folders with the same name share one group. A group is
         * created only when an item first uses it.
         */
        val groupCache = HashMap<String, KdbxGroup>()
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            // A folder with an empty or unknown name leaves the item in [into].
            val folder = folderName[item.optString("folderId", "")].orEmpty()
            val dest = if (folder.isEmpty()) into else groupCache.getOrPut(folder) { into.addGroup(folder) }
            if (importItem(item, dest)) imported++ else skipped++
        }
        return Result(imported, skipped)
    }

    /** Returns true if an entry was created, false if the item held nothing worth keeping. */
    private fun importItem(item: JSONObject, group: KdbxGroup): Boolean {
        val name = item.optString("name", "")
        val notes = item.optString("notes", "")
        val login = item.optJSONObject("login") ?: JSONObject()
        val username = login.optString("username", "")
        val password = login.optString("password", "")
        val totp = login.optString("totp", "")
        val uris = ArrayList<String>()
        login.optJSONArray("uris")?.let { arr ->
            for (j in 0 until arr.length()) {
                // URI slots that aren't objects, or that have an empty uri, are dropped. Order is
                // kept, so the first valid one becomes URL.
                val u = arr.optJSONObject(j)?.optString("uri", "").orEmpty()
                if (u.isNotEmpty()) uris.add(u)
            }
        }
        // Card / identity data: every non-empty scalar value becomes a custom field.
        val extra = ArrayList<Triple<String, String, Boolean>>() // key, value, protected
        for (section in listOf("card", "identity")) {
            val obj = item.optJSONObject(section) ?: continue
            // Keys are sorted so field order doesn't depend on JSON key order.
            for (key in obj.keySet().sorted()) {
                val v = obj.optString(key, "")
                if (v.isNotEmpty()) extra.add(Triple(key, v, key in sensitive))
            }
        }
        // Custom fields; linked fields (type 3) carry no value and drop out here.
        item.optJSONArray("fields")?.let { arr ->
            for (j in 0 until arr.length()) {
                val f = arr.optJSONObject(j) ?: continue
                val key = f.optString("name", "")
                val v = f.optString("value", "")
                // Only type 1 (hidden) is protected. Boolean values arrive as the text "true" or
                // "false".
                if (key.isNotEmpty() && v.isNotEmpty()) extra.add(Triple(key, v, f.optInt("type", 0) == 1))
            }
        }
        // An item with none of these counts as skipped.
        if (name.isEmpty() && username.isEmpty() && password.isEmpty() && uris.isEmpty() &&
            notes.isEmpty() && totp.isEmpty() && extra.isEmpty()
        ) return false

        // An untitled item falls back to its username, then its first URI.
        val title = name.ifEmpty { username.ifEmpty { uris.firstOrNull().orEmpty() } }
        val entry = group.addEntry(title, username, password)
        if (uris.isNotEmpty()) entry.url = uris.first()
        if (uris.size > 1) entry.setAdditionalURLs(uris.drop(1))
        if (notes.isNotEmpty()) entry.notes = notes
        if (totp.isNotEmpty()) entry.setStringField("otp", normalizeTotp(totp, title), true)
        // Fields are added one at a time, so a name repeated within the item gets numbered against
        // the ones already set.
        for ((key, v, prot) in extra) entry.setStringField(uniqueKey(key, entry), v, prot)
        return true
    }

    /** Avoid overwriting reserved keys / duplicate custom names. */
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val reserved = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")
        // A name matching a standard key gets a " (Bitwarden)" suffix; a clash then numbers from
        // 2, e.g. "PIN", "PIN 2", "PIN 3".
        var key = if (label in reserved) "$label (Bitwarden)" else label
        var n = 2
        // Numbering starts again from the plain label: a clash on "Notes (Bitwarden)" gives "Notes
        // 2". A field holding an empty value counts as free.
        while (entry.stringField(key).isNotEmpty()) { key = "$label ${n++}" }
        return key
    }

    /**
     * A value that is already a URI (`otpauth://`, `steam://`) is kept; a bare secret is wrapped
     * in an `otpauth://totp/` URI whose label is [label] ("TOTP" when empty).
     */
    private fun normalizeTotp(value: String, label: String): String {
        val v = value.trim()
        if (v.contains("://")) return v
        // URLEncoder turns spaces into '+', which is swapped for %20 in the URI path, e.g. "My
        // Bank" → "My%20Bank".
        val issuer = URLEncoder.encode(label.ifEmpty { "TOTP" }, "UTF-8").replace("+", "%20")
        // Spaces inside the secret are removed: "abcd efgh" → "abcdefgh".
        return "otpauth://totp/$issuer?secret=${v.replace(" ", "")}"
    }
}
