package com.talvotro.kipass.kdbx

import org.json.JSONArray
import org.json.JSONObject

/**
 * Importer for decrypted Proton Pass JSON exports. Each vault becomes a
 * subgroup (named after the vault) and each item inside it becomes an entry.
 */
object ProtonImport {
    /** Heuristic: a `vaults` object plus either a `version` or an `encrypted` key. */
    fun looksLikeProton(text: String): Boolean {
        if (!JsonSafety.depthOK(text)) return false
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        val vaults = root.optJSONObject("vaults")
        return vaults != null && (root.has("version") || root.has("encrypted"))
    }

    data class Result(val imported: Int, val skipped: Int)

    fun importJson(text: String, into: KdbxGroup): Result {
        /**
         * Input that fails the depth check, is malformed, or has no vaults object returns zero
         * counts instead of throwing.
         */
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
        val vaults = root.optJSONObject("vaults") ?: return Result(0, 0)
        var imported = 0
        var skipped = 0
        for (vaultId in vaults.keys()) {
            val vault = vaults.optJSONObject(vaultId) ?: continue
            val vaultName = vault.optString("name", "")
            val items = vault.optJSONArray("items") ?: JSONArray()
            // Items from a vault with an empty name go straight into the target group instead of a
            // new subgroup.
            val target = if (vaultName.isEmpty()) into else into.addGroup(vaultName)
            for (i in 0 until items.length()) {
                val item = items.optJSONObject(i) ?: continue
                // Non-object array elements are skipped by the continue above and counted in
                // neither total.
                if (importItem(item, target)) imported++ else skipped++
            }
        }
        return Result(imported, skipped)
    }

    /** Returns true if an entry was created, false if the item was skipped (no `data` or nothing worth keeping). */
    private fun importItem(item: JSONObject, group: KdbxGroup): Boolean {
        val d = item.optJSONObject("data") ?: return false
        // When no type is given the item is treated as a login, so no card fields are read.
        val type = d.optString("type", "login")
        val metadata = d.optJSONObject("metadata") ?: JSONObject()
        val content = d.optJSONObject("content") ?: JSONObject()
        val name = metadata.optString("name", "")
        val note = metadata.optString("note", "")
        val username = content.optString("itemUsername", "")
            .ifEmpty { content.optString("itemEmail", "") }
            .ifEmpty { content.optString("username", "") }
        val password = content.optString("password", "")
        val urls = mutableListOf<String>()
        content.optJSONArray("urls")?.let { arr ->
            for (i in 0 until arr.length()) {
                val u = arr.optString(i)
                if (u.isNotEmpty()) urls.add(u)
            }
        }
        val totp = content.optString("totpUri", "")

        // Drop a truly empty item (no useful login fields at all), but never
        // drop a credit card item.
        if (name.isEmpty() && username.isEmpty() && password.isEmpty() &&
            urls.isEmpty() && note.isEmpty() && type != "creditCard"
        ) return false

        // If the item has no name, the username becomes the title, which may also be empty for
        // card items.
        val entry = group.addEntry(name.ifEmpty { username }, username, password)
        if (urls.isNotEmpty()) entry.setUrl(urls.first())
        // The first URL becomes the main URL and the rest are stored as additional URLs.
        if (urls.size > 1) entry.setAdditionalURLs(urls.drop(1))
        if (note.isNotEmpty()) entry.setNotes(note)
        if (totp.isNotEmpty()) entry.setStringField("otp", totp, true)

        if (type == "creditCard") {
            val sensitiveKeys = setOf("number", "verificationNumber", "pin")
            for (key in listOf("cardholderName", "number", "verificationNumber", "pin", "expirationDate")) {
                val v = content.optString(key, "")
                if (v.isNotEmpty()) entry.setStringField(uniqueKey(key, entry), v, key in sensitiveKeys)
            }
        }

        // Preserve anything Proton had that we don't map natively.
        d.optJSONArray("extraFields")?.let { extra ->
            for (i in 0 until extra.length()) {
                val f = extra.optJSONObject(i) ?: continue
                val key = f.optString("fieldName", "")
                val fType = f.optString("type", "text")
                val fContent = f.optJSONObject("data")
                // The text content is preferred, with the TOTP URI as fallback. Fields with an
                // empty name or value are dropped.
                val value = fContent?.optString("content", "").orEmpty()
                    .ifEmpty { fContent?.optString("totpUri", "").orEmpty() }
                if (key.isNotEmpty() && value.isNotEmpty()) {
                    // Keys go through uniqueKey so an extra field that shares a name with a card
                    // field or an earlier extra field gets a suffix instead of overwriting it.
                    entry.setStringField(uniqueKey(key, entry), value, fType == "hidden")
                }
            }
        }
        return true
    }

    private fun uniqueKey(base: String, entry: KdbxEntry): String {
        // A field whose value is empty counts as free, so it can be reused. Otherwise numbering
        // starts at 2, for example "pin", then "pin 2", then "pin 3".
        if (entry.stringField(base).isEmpty()) return base
        var n = 2
        while (entry.stringField("$base $n").isNotEmpty()) n++
        return "$base $n"
    }
}
