/*
 * Converts an Enpass JSON export into KDBX entries under a given group and returns counts of
 * imported and skipped items. It first builds a map from folder uuid to title, then walks the
 * items once. Each item's fields are sorted into the native username, password, URL and TOTP slots
 * or into a custom list. An entry is then created in the root group or in a folder subgroup made
 * on first use. TOTP values are rewritten as otpauth URIs, and custom labels are checked against
 * fields already on the entry. Unparseable input, input failing the depth check, or a missing
 * items array yields zero counts.
 */
package com.talvotro.kipass.kdbx

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Import Enpass JSON exports.
 * Recycle-bin items (`"trashed"` non-zero) are always skipped. Folders map to subgroups;
 * fields map to standard KDBX fields (type=username/url → native Username/URL),
 * custom field values are kept distinct (never dropped), TOTP is imported WITH its
 * secret, and custom-field labels are sanitized + deduplicated.
 */
object EnpassImport {

    /**
     * skipped counts trashed items and items with no title, username, password or URL; null array
     * slots are counted in neither.
     */
    data class Result(val imported: Int, val skipped: Int)

    fun importJson(text: String, into: KdbxGroup): Result {
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
        val items = root.optJSONArray("items") ?: return Result(0, 0)

        /**
         * A folder's title falls back to its label, then to empty; folders without a uuid are
         * ignored.
         */
        val folderTitle = HashMap<String, String>()
        root.optJSONArray("folders")?.let { folders ->
            for (i in 0 until folders.length()) {
                val f = folders.optJSONObject(i) ?: continue
                val uuid = f.optString("uuid")
                if (uuid.isNotEmpty()) folderTitle[uuid] = f.optString("title", f.optString("label", ""))
            }
        }

        var imported = 0
        var skipped = 0
        val subgroups = HashMap<String, KdbxGroup>()

        /**
         * Subgroups are keyed by folder name, so two folders with the same title share one group.
         */
        fun sub(name: String): KdbxGroup =
            subgroups.getOrPut(name) { into.addGroup(name) }

        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            if (item.optInt("trashed", 0) != 0) { skipped++; continue }   // never import the Enpass trash
            val title = item.optString("title", "")
            val note = item.optString("note", "")

            var username = ""; var password = ""; var url = ""; var totp = ""
            val custom = ArrayList<Triple<String, String, Boolean>>() // label, value, protected
            item.optJSONArray("fields")?.let { fields ->
                for (j in 0 until fields.length()) {
                    val f = fields.optJSONObject(j) ?: continue
                    val type = f.optString("type").lowercase()
                    // A missing or empty label falls back to the type, so an unlabeled "phone"
                    // field is stored as "phone".
                    val label = f.optString("label", type).ifEmpty { type }
                    val value = f.opt("value")?.toString()?.takeIf { it != "null" } ?: ""
                    val sensitive = f.optInt("sensitive", 0) != 0
                    if (value.isEmpty()) continue
                    // The first username or email, password and URL fill the native slots, and
                    // later ones become custom fields; password extras stay protected.
                    when (type) {
                        "username", "email" -> if (username.isEmpty()) username = value
                                               else custom.add(Triple(label, value, false))  // 2nd username: keep, not drop
                        "password" -> if (password.isEmpty()) password = value
                                      else custom.add(Triple(label, value, true))
                        "url", "website" -> if (url.isEmpty()) url = value
                                            else custom.add(Triple(label, value, false))
                        "totp" -> if (totp.isEmpty()) totp = value
                        "section" -> { /* section headers are skipped */ }
                        else -> custom.add(Triple(label, value, sensitive || type == "password"))
                    }
                }
            }
            // An item with only notes or custom fields is skipped.
            if (title.isEmpty() && username.isEmpty() && password.isEmpty() && url.isEmpty()) { skipped++; continue }

            var target = into
            item.optJSONArray("folders")?.let { refs ->
                if (refs.length() > 0) {
                    // Only the first folder reference is used; an unknown uuid leaves the entry in
                    // the root group.
                    val folderName = folderTitle[refs.optString(0)].orEmpty()
                    if (folderName.isNotEmpty()) target = sub(folderName)
                }
            }
            // The entry title falls back to the username, then to the URL.
            val entry = target.addEntry(title.ifEmpty { username.ifEmpty { url } }, username, password)
            if (url.isNotEmpty()) entry.url = url
            if (note.isNotEmpty()) entry.notes = note
            if (totp.isNotEmpty()) {
                // Keep the TOTP secret as the KeePass otp field.
                entry.setStringField("otp", normalizeTotp(totp, title.ifEmpty { username.ifEmpty { url } }), protected = true)
            }
            for ((label, value, prot) in custom) {
                if (label.isEmpty()) continue
                entry.setStringField(uniqueKey(label, entry), value, prot)
            }
            imported++
        }
        return Result(imported, skipped)
    }

    /**
     * These are the standard KDBX keys plus otp; a custom label matching one gets " (Enpass)"
     * appended so it cannot replace that field.
     */
    private val RESERVED = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        var base = if (label in RESERVED) "$label (Enpass)" else ImportFieldLabel.safe(label)
        var key = base; var n = 2
        // On collision, numbered keys are tried in order, so a second "PIN" becomes "PIN 2" and a
        // third becomes "PIN 3".
        while (entry.stringField(key).isNotEmpty()) { key = ImportFieldLabel.safe("$label $n"); n++ }
        return key
    }

    /** otpauth URI passes through; a bare Base32 secret becomes a standard otpauth URI. */
    private fun normalizeTotp(value: String, label: String): String {
        val v = value.trim()
        // The prefix match ignores case, and an existing URI is returned with only the trim
        // applied.
        if (v.startsWith("otpauth://", ignoreCase = true)) return v
        val secret = v.replace(" ", "")
        // URLEncoder turns spaces into "+", which is replaced by %20 for the URI path; for example
        // "My Bank" becomes "My%20Bank".
        val name = URLEncoder.encode(label.ifEmpty { "TOTP" }, "UTF-8").replace("+", "%20")
        return "otpauth://totp/$name?secret=$secret"
    }
}
