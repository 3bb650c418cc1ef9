package com.talvotro.kipass.kdbx

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Imports a FIDO Alliance Credential Exchange Format (CXF) JSON export into a group.
 *
 * Document shape:
 * ```
 * { "version":{...}, "exporterRpId":"…", "exporterDisplayName":"…", "timestamp":…,
 *   "accounts":[ { "id", "username", "email", "collections":[…], "items":[
 *       { "id", "title", "scope":{ "urls":[…] }, "credentials":[
 *           { "type":"basic-auth", "username":{fieldType,value}, "password":{…} },
 *           { "type":"totp", "secret", "period", "digits", "algorithm", "issuer", "username" },
 *           { "type":"passkey", "credentialId", "rpId", "username", "userHandle", "key" },
 *           { "type":"note", "content":{…} } ] } ] } ] }
 * ```
 * Every item becomes one entry in [into]. Passkeys are taken only with the user's consent
 * (`includePasskeys`); the PKCS#8 key is stored as a PEM through [setPasskey]. Fields of other
 * credential types become custom fields. Items left with nothing to import count as skipped.
 */
object CXFImport {

    /**
     * skipped counts items that had nothing importable.
     */
    data class Result(val imported: Int, val skipped: Int)

    private val STANDARD = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")

    /** Sniff: a JSON object with the CXF header's `exporterRpId` and an `accounts` array. */
    fun looksLikeCxf(text: String): Boolean {
        if (!JsonSafety.depthOK(text)) return false
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
        /**
         * Both checks are needed; an `accounts` array alone isn't taken as CXF.
         */
        return root.optJSONArray("accounts") != null && root.has("exporterRpId")
    }

    fun importJson(text: String, into: KdbxGroup, includePasskeys: Boolean): Result {
        // Bounded depth before the recursive parse.
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
        val accounts = root.optJSONArray("accounts") ?: return Result(0, 0)
        var imported = 0; var skipped = 0
        for (a in 0 until accounts.length()) {
            // An account that isn't an object, or has no items, is passed over without counting
            // anything.
            val items = accounts.optJSONObject(a)?.optJSONArray("items") ?: continue
            for (i in 0 until items.length()) {
                // Slots that are not objects are ignored without being counted.
                val item = items.optJSONObject(i) ?: continue
                if (importItem(item, into, includePasskeys)) imported++ else skipped++
            }
        }
        return Result(imported, skipped)
    }

    private fun importItem(item: JSONObject, into: KdbxGroup, includePasskeys: Boolean): Boolean {
        val title = item.optString("title", "")
        val creds = item.optJSONArray("credentials") ?: JSONArray()
        var user = ""; var password = ""; var otp = ""; var passkey: Passkey? = null
        val notes = mutableListOf<String>()
        val custom = mutableListOf<Triple<String, String, Boolean>>()
        for (i in 0 until creds.length()) {
            val c = creds.optJSONObject(i) ?: continue
            when (val type = c.optString("type", "")) {
                // The first non-empty value wins for each standard field.
                "basic-auth" -> {
                    // fieldValue accepts both an EditableField object and a bare string.
                    if (user.isEmpty()) user = fieldValue(c.opt("username"))
                    if (password.isEmpty()) password = fieldValue(c.opt("password"))
                }
                "totp" -> if (otp.isEmpty()) otp = totpUri(c, title)
                "passkey" -> if (includePasskeys && passkey == null) passkey = passkey(c)
                "note" -> fieldValue(c.opt("content")).takeIf { it.isNotEmpty() }?.let(notes::add)
                // Other credential types: each editable field (or list of them) becomes a custom field.
                else -> for (key in c.keys().asSequence().filter { it != "type" }.sorted()) {
                    val v = c.opt(key)
                    // Values that are neither objects nor arrays of objects (plain strings,
                    // numbers) are skipped here.
                    val fields = if (v is JSONArray) (0 until v.length()).mapNotNull { v.optJSONObject(it) }
                        else listOfNotNull(v as? JSONObject)
                    for (f in fields) {
                        val value = fieldValue(f)
                        if (value.isEmpty()) continue
                        // With no label, the name is built from type and key, e.g. type "address"
                        // with key "city" gives "address city".
                        val label = f.optString("label", "").ifEmpty { "$type $key" }
                        custom += Triple(label, value, f.optString("fieldType", "") == "concealed-string")
                    }
                }
            }
        }
        val pk = passkey
        // When no basic-auth username was found, the passkey's username fills UserName and the
        // title fallback.
        if (user.isEmpty() && pk != null) user = pk.username
        // A title or URL alone is nothing to import (e.g. a passkey-only item without consent).
        if (user.isEmpty() && password.isEmpty() && otp.isEmpty() && pk == null && notes.isEmpty() &&
            custom.isEmpty()
        ) return false

        val urls = item.optJSONObject("scope")?.optJSONArray("urls") ?: JSONArray()
        val urlList = (0 until urls.length()).map { urls.optString(it, "") }.filter { it.isNotEmpty() }
        // An empty title falls back to the username, which may itself be empty.
        val entry = into.addEntry(title.ifEmpty { user }, user, password)
        if (urlList.isNotEmpty()) entry.url = urlList.first()
        if (urlList.size > 1) entry.setAdditionalURLs(urlList.drop(1))
        // Several note credentials are joined one per line.
        if (notes.isNotEmpty()) entry.notes = notes.joinToString("\n")
        if (otp.isNotEmpty()) entry.setStringField("otp", otp, protect = true)
        if (pk != null) entry.setPasskey(pk)
        item.optJSONArray("tags")?.let { t ->
            for (i in 0 until t.length()) t.optString(i, "").takeIf { it.isNotEmpty() }?.let(entry::addTag)
        }
        // Custom fields go last so uniqueKey sees the tags-free standard and otp fields already
        // set.
        for ((label, value, protect) in custom) entry.setStringField(uniqueKey(label, entry), value, protect)
        return true
    }

    /** An EditableField's `value` as text; a bare string is taken as is. */
    private fun fieldValue(f: Any?): String = when (f) {
        is JSONObject -> f.opt("value")
            ?.takeIf { it != JSONObject.NULL && it !is JSONObject && it !is JSONArray }?.toString().orEmpty()
        is String -> f
        else -> ""
    }

    /** A TOTP credential as an otpauth:// URI; "" for unknown algorithms, which CXF says to ignore. */
    private fun totpUri(c: JSONObject, title: String): String {
        // Whitespace and '=' padding are stripped: "JBSW Y3DP====" → "JBSWY3DP".
        val secret = c.optString("secret", "").filterNot { it.isWhitespace() || it == '=' }
        // A missing algorithm means sha1; matching ignores case.
        val alg = c.optString("algorithm", "sha1").lowercase()
        val name = when (alg) {
            "sha1", "steam" -> "SHA1"; "sha256" -> "SHA256"; "sha512" -> "SHA512"; else -> return ""
        }
        if (secret.isEmpty()) return ""
        val uri = MigrationAccount(
            name = c.optString("username", "").ifEmpty { title }, issuer = c.optString("issuer", ""),
            secretBase32 = secret, digits = c.optInt("digits", 6), period = c.optInt("period", 30),
            algorithm = name, isTotp = true,
        ).otpauthUri
        return if (alg == "steam") "$uri&encoder=steam" else uri
    }

    /** The passkey credential with its base64url PKCS#8 key as a PEM, or null when the key is unusable. */
    private fun passkey(c: JSONObject): Passkey? {
        val rp = c.optString("rpId", "")
        // A missing or undecodable key rejects the passkey.
        val der = b64url(c.optString("key", "")) ?: return null
        val pem = PasskeyCrypto.pkcs8ToPem(der)
        // An empty rpId or a key that doesn't form a valid private-key PEM also rejects it.
        if (rp.isEmpty() || !PasskeyCrypto.isValidPrivateKeyPem(pem)) return null
        return Passkey(
            relyingParty = rp,
            username = c.optString("username", "").ifEmpty { c.optString("userDisplayName", "") },
            userHandle = b64url(c.optString("userHandle", "")) ?: ByteArray(0),
            credentialId = b64url(c.optString("credentialId", "")) ?: ByteArray(0),
            privateKeyPem = pem,
        )
    }

    /** base64url (padding optional; standard-alphabet input tolerated), or null. */
    private fun b64url(s: String): ByteArray? = s.trim().takeIf { it.isNotEmpty() }?.let {
        // '+' and '/' are mapped to the URL alphabet. The URL decoder accepts input with or
        // without '=' padding.
        runCatching { Base64.getUrlDecoder().decode(it.replace('+', '-').replace('/', '_')) }.getOrNull()
    }

    /** `label`, or `label 2…` when taken; standard field names always count as taken. */
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val base = ImportFieldLabel.safe(label)
        // "PIN" stays "PIN" when free, "PIN 2" when taken. "Password" always becomes "Password 2"
        // or higher. A field holding "" counts as free.
        if (base !in STANDARD && entry.stringField(base).isEmpty()) return base
        var n = 2
        while (entry.stringField("$base $n").isNotEmpty()) n++
        return "$base $n"
    }
}
