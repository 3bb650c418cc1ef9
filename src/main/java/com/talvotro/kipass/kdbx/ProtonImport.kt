package com.talvotro.kipass.kdbx

import org.json.JSONArray
import org.json.JSONObject

/**
 * Imports a Proton Pass JSON export into a KeePass group tree.
 *
 * Document shape:
 * ```
 * { "version":"1.x", "encrypted":false,
 *   "vaults":{ "<id>": { "name":"Personal", "items":[
 *       { "data": { "type":"login", "metadata":{name,note},
 *                   "content":{ itemUsername/itemEmail, password, urls[], totpUri },
 *                   "extraFields":[] } } ] } } }
 * ```
 * Each vault with a name gets its own subgroup; unnamed vaults import straight into the target.
 */
object ProtonImport {

    data class Result(val imported: Int, val skipped: Int)

    /** Cheap sniff: a JSON object carrying both the `vaults` map and a version marker. */
    fun looksLikeProton(text: String): Boolean {
        /**
         * The depth check runs before parsing, so deeply nested input is rejected without being
         * handed to the JSON parser.
         */
        if (!JsonSafety.depthOK(text)) return false
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        /**
         * Both conditions must hold: a `vaults` object alone does not count as a Proton export
         * without `version` or `encrypted` beside it.
         */
        return root.optJSONObject("vaults") != null &&
            (root.has("version") || root.has("encrypted"))
    }

    fun importJson(text: String, into: KdbxGroup): Result {
        // Unreadable or non-object input gives Result(0, 0) rather than an error, so callers
        // cannot tell it apart from an empty export.
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
        val vaults = root.optJSONObject("vaults") ?: return Result(0, 0)

        var imported = 0
        var skipped = 0
        // A vault whose value is not an object is passed over and counted neither as imported nor
        // as skipped.
        for (vaultId in vaults.keys()) {
            val vault = vaults.optJSONObject(vaultId) ?: continue
            val vaultName = vault.optString("name", "")
            val items = vault.optJSONArray("items") ?: JSONArray()
            val group = if (vaultName.isEmpty()) into else into.addGroup(vaultName)
            for (i in 0 until items.length()) {
                // Array slots that are not objects are ignored without being counted; only items
                // that reach importItem affect the totals.
                val item = items.optJSONObject(i) ?: continue
                if (importItem(item, group)) imported++ else skipped++
            }
        }
        return Result(imported, skipped)
    }

    private fun importItem(item: JSONObject, group: KdbxGroup): Boolean {
        val d = item.optJSONObject("data") ?: return false
        // A missing type defaults to "login", so only an explicit "creditCard" gets the card-field
        // handling.
        val type = d.optString("type", "login")
        val metadata = d.optJSONObject("metadata") ?: JSONObject()
        val content = d.optJSONObject("content") ?: JSONObject()
        val title = metadata.optString("name", "")
        val note = metadata.optString("note", "")

        val username = content.optString("itemUsername", "").ifEmpty {
            content.optString("itemEmail", "").ifEmpty { content.optString("username", "") }
        }
        val password = content.optString("password", "")
        val urls = mutableListOf<String>()
        content.optJSONArray("urls")?.let { arr ->
            for (i in 0 until arr.length()) arr.optString(i).takeIf { it.isNotEmpty() }?.let(urls::add)
        }
        val totpUri = content.optString("totpUri", "")
        // Any populated string in content counts, so an item without login fields isn't dropped.
        val hasFreeText = content.keys().asSequence()
            .any { content.opt(it) is String && content.optString(it).isNotEmpty() }

        // A credit card item is always kept, even with every field empty; other types need at
        // least one populated string.
        if (title.isEmpty() && username.isEmpty() && password.isEmpty() && urls.isEmpty() &&
            note.isEmpty() && type != "creditCard" && !hasFreeText
        ) return false

        // With no title the username becomes the entry name, and that can still be empty when only
        // a password or other field is set.
        val name = title.ifEmpty { username }
        val entry = group.addEntry(name, username, password)
        if (urls.isNotEmpty()) entry.url = urls.first()
        // The remaining URLs go into the additional-URLs field.
        if (urls.size > 1) entry.setAdditionalURLs(urls.drop(1))
        if (note.isNotEmpty()) entry.notes = note
        if (totpUri.isNotEmpty()) entry.setStringField("otp", totpUri, protect = true)

        if (type == "creditCard") {
            for (key in listOf("cardholderName", "number", "verificationNumber", "pin", "expirationDate")) {
                val v = content.optString(key, "")
                if (v.isNotEmpty()) {
                    // Card fields keep their raw key names rather than humanized ones; the number,
                    // CVV and PIN are protected.
                    entry.setStringField(uniqueKey(key, entry), v,
                        protect = key == "number" || key == "verificationNumber" || key == "pin")
                }
            }
        }

        // Every other non-empty string in content becomes a custom field, protected when its
        // name looks secret.
        val handled = setOf(
            "itemUsername", "itemEmail", "username", "password", "urls", "totpUri",
            "cardholderName", "number", "verificationNumber", "pin", "expirationDate",
        )
        // Keys are sorted so field order and the " 2" suffixes do not depend on the JSON key
        // order.
        for (key in content.keys().asSequence().toList().sorted()) {
            if (key in handled) continue
            // Only string values become fields; numbers, booleans, arrays and objects are skipped.
            val v = content.opt(key) as? String ?: continue
            if (v.isEmpty()) continue
            entry.setStringField(uniqueKey(humanize(key), entry), v, isSecretKey(key))
        }
        // Sectioned fields: every populated field becomes a custom field named
        // "section · field", protected when declared hidden.
        for (sectionsKey in listOf("extraSections", "sections")) {
            val sections = content.optJSONArray(sectionsKey) ?: continue
            for (s in 0 until sections.length()) {
                val section = sections.optJSONObject(s) ?: continue
                val sectionName = section.optString("sectionName", "")
                val fields = section.optJSONArray("sectionFields")
                    ?: section.optJSONArray("fields")
                    ?: continue
                for (f in 0 until fields.length()) {
                    val field = fields.optJSONObject(f) ?: continue
                    val fname = field.optString("fieldName", "")
                    val data = field.optJSONObject("data")
                    // data.content takes precedence, and data.totpUri is used only when content is
                    // empty.
                    val value = data?.optString("content", "").orEmpty()
                        .ifEmpty { data?.optString("totpUri", "").orEmpty() }
                    if (fname.isEmpty() || value.isEmpty()) continue
                    // For example, section "Bank" with field "IBAN" gives the label "Bank · IBAN".
                    val label = if (sectionName.isEmpty()) fname else "$sectionName · $fname"
                    val isHidden = field.optString("type", "text") == "hidden"
                    entry.setStringField(uniqueKey(label, entry), value, protect = isHidden)
                }
            }
        }
        // A missing extraFields array gives zero iterations, so the non-null assertion below is
        // reached only when the array exists.
        for (i in 0 until (d.optJSONArray("extraFields")?.length() ?: 0)) {
            val f = d.optJSONArray("extraFields")!!.optJSONObject(i) ?: continue
            val fname = f.optString("fieldName", "")
            val ftype = f.optString("type", "text")
            val data = f.optJSONObject("data")
            // Text extras keep their value in data.content; totp extras use data.totpUri.
            val value = data?.optString("content", "").orEmpty()
                .ifEmpty { data?.optString("totpUri", "").orEmpty() }
            if (fname.isNotEmpty() && value.isNotEmpty()) {
                // Protected only when declared hidden.
                entry.setStringField(uniqueKey(fname, entry), value, protect = ftype == "hidden")
            }
        }

        return true
    }

    /** "socialSecurityNumber" -> "Social security number" for a readable custom-field name. */
    private fun humanize(key: String): String = buildString {
        for (ch in key) {
            // A space goes before each capital except the first character, the first character is
            // uppercased and all others lowercased: "socialSecurityNumber" becomes "Social
            // security number".
            if (ch.isUpperCase() && isNotEmpty()) append(' ')
            append(if (isEmpty()) ch.uppercaseChar() else ch.lowercaseChar())
        }
    }

    /** True when the field name contains a word that suggests a secret value. */
    private fun isSecretKey(key: String): Boolean {
        val k = key.lowercase()
        // Matching is by substring on the lowercased name, so "cardPin" and "apiToken" both count
        // as secret.
        return listOf("private", "secret", "password", "passphrase", "pin", "cvv", "verification",
            "socialsecurity", "passport", "license", "licence", "token").any { it in k }
    }

    /** `label`, or `label 2…` when that field name is already used on this entry (sanitized). */
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val base = ImportFieldLabel.safe(label)
        // A field that exists but holds an empty value counts as free and is reused.
        if (entry.stringField(base).isEmpty()) return base
        var n = 2
        // For example, with "Code" and "Code 2" already set, this returns "Code 3".
        while (entry.stringField("$base $n").isNotEmpty()) n++
        return "$base $n"
    }
}
