package com.talvotro.kipass.kdbx

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Import from Keeper's unencrypted JSON vault export, which comes in one of two forms:
 *
 *   1) FLAT form:
 *      {"records": [ {"folders", "\$type", "title", "login", "password",
 *       "login_url", "notes", "custom_fields": {...} or [...]} ]}
 *   2) V3 form:
 *      [ {"type": "login", "title": "...", "notes": "...",
 *       "fields": [ {"type":"login","value":["..."]}, ... ],
 *       "custom": [...]}, ]
 *
 * Both are mapped into entries. Typed fields are mapped onto the shared types where
 * possible: a passkey → our [Passkey] model, key pairs → Public/Private Key fields,
 * and passphrases / answers → protected fields.
 */
object KeeperImport {

    data class Result(val imported: Int, val skipped: Int)

    // Keeper record-type → item template id.
    private val keeperTypeToTemplate = mapOf(
        "bankCard" to "card",
        "contact" to "identity",
        "address" to "identity",
        "bankAccount" to "bank",
        "driverLicense" to "document",
        "passport" to "document",
        "ssnCard" to "document",
        "birthCertificate" to "document",
        "softwareLicense" to "license",
        "sshKeys" to "ssh",
        "wifiCredentials" to "wifi",
        "databaseCredentials" to "database",
        "serverCredentials" to "server",
        "healthInsurance" to "health",
        "membership" to "membership",
    )
    /** Lower-cased Keeper field labels → the template field name they map onto. */
    private val fieldAliases = mapOf(
        "cardholder" to "Cardholder", "cardholder name" to "Cardholder", "name on card" to "Cardholder",
        "card number" to "Card Number", "cardnumber" to "Card Number",
        "expiration" to "Expiration", "expiration date" to "Expiration", "exp date" to "Expiration",
        "cvv" to "CVV", "cvc" to "CVV", "cvv2" to "CVV", "security code" to "CVV",
        "pin" to "PIN", "pin code" to "PIN",
        "brand" to "Brand", "card type" to "Brand",
        "first name" to "First name", "last name" to "Last name", "email" to "Email", "e-mail" to "Email",
        "phone" to "Phone", "phone number" to "Phone",
        "address" to "Address", "street" to "Address", "street1" to "Address", "city" to "City", "country" to "Country",
        "date of birth" to "Date of birth", "birth date" to "Date of birth", "dob" to "Date of birth",
        "public key" to "Public Key", "private key" to "Private Key", "passphrase" to "Passphrase",
        "key passphrase" to "Passphrase", "fingerprint" to "Fingerprint", "comment" to "Comment",
        "bank" to "Bank", "bank name" to "Bank", "account holder" to "Account holder",
        "account holder name" to "Account holder", "iban" to "IBAN", "bic/swift" to "BIC/SWIFT",
        "bic" to "BIC/SWIFT", "swift" to "BIC/SWIFT", "account number" to "Account number",
        "ssid" to "SSID", "encryption" to "Encryption", "security type" to "Encryption", "product" to "Product",
        "software" to "Product",
        "license key" to "License Key", "serial number" to "License Key", "serial" to "License Key",
        "owner" to "Owner", "version" to "Version", "full name" to "Full name",
        "document number" to "Document number", "id number" to "Document number",
        "passport number" to "Document number", "license number" to "Document number",
        "issue date" to "Issue date", "date issued" to "Issue date", "expiry date" to "Expiry date",
        "host" to "Host", "hostname" to "Host", "port" to "Port",
        "database" to "Database", "database name" to "Database", "provider" to "Provider",
        "insurance provider" to "Provider", "policy number" to "Policy Number",
        "group number" to "Group Number", "member id" to "Member ID", "member number" to "Member ID",
        "organization" to "Organization", "organisation" to "Organization",
        "membership id" to "Membership ID", "membership number" to "Membership ID",
        "member name" to "Member Name",
    )

    /** True if [text] is Keeper's unencrypted JSON vault export. */
    fun looksLikeKeeper(text: String): Boolean {
        // Bounded-depth gate first.
        if (!JsonSafety.depthOK(text)) return false
        val head = text.trimStart()
        return when {
            head.startsWith("{") -> {
                // Any object with a "records" key qualifies, whatever the key holds.
                val root = runCatching { JSONObject(text) }.getOrNull() ?: return false
                root.has("records")
            }
            head.startsWith("[") -> {
                val arr = runCatching { JSONArray(text) }.getOrNull() ?: return false
                val obj = arr.optJSONObject(0) ?: return false
                // This checks only the first element. An empty array, or a first element that is
                // not an object, gives false.
                obj.has("type") && (obj.optJSONArray("fields") != null || obj.optJSONArray("custom") != null)
            }
            else -> false
        }
    }

    /** Import a Keeper JSON export into [into]. */
    fun importJson(text: String, into: KdbxGroup): Result {
        // Bounded depth before parsing.
        if (!JsonSafety.depthOK(text)) return Result(0, 0)
        val head = text.trimStart()
        // A leading "{" means the flat form. Anything else is parsed as a V3 array, and a parse
        // failure gives Result(0, 0).
        if (head.startsWith("{")) {
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return Result(0, 0)
            val records = root.optJSONArray("records") ?: JSONArray()
            var imported = 0; var skipped = 0
            for (i in 0 until records.length()) {
                // Elements that are not objects are skipped without being counted, so imported +
                // skipped can be less than the array length.
                val r = records.optJSONObject(i) ?: continue
                if (importFlatRecord(r, into)) imported++ else skipped++
            }
            return Result(imported, skipped)
        }
        val arr = runCatching { JSONArray(text) }.getOrNull() ?: return Result(0, 0)
        var imported = 0; var skipped = 0
        for (i in 0 until arr.length()) {
            val r = arr.optJSONObject(i) ?: continue
            if (importV3Record(r, into)) imported++ else skipped++
        }
        return Result(imported, skipped)
    }

    /** Map one FLAT record. */
    private fun importFlatRecord(r: JSONObject, root: KdbxGroup): Boolean {
        val title = r.optString("title", "")
        val login = r.optString("login", "")
        val password = r.optString("password", "")
        val url = r.optString("login_url", "")
        val notes = r.optString("notes", "")
        val keeperType = r.optString("\$type", "")
        // A record with none of these five values counts as skipped, even if it has custom fields.
        if (title.isEmpty() && login.isEmpty() && password.isEmpty() && url.isEmpty() && notes.isEmpty()) return false

        // Only flat records are placed in folders. V3 records always land directly in [root].
        val group = destinationGroup(r.optJSONArray("folders"), root)
        // The title falls back to the login, then to the URL. It may still be empty if only notes
        // or a password exist.
        val entry = group.addEntry(title.ifEmpty { login.ifEmpty { url } }, login, password)
        if (url.isNotEmpty()) entry.url = url
        if (notes.isNotEmpty()) entry.notes = notes
        val templateId = keeperTypeToTemplate[keeperType]?.also {
            entry.setStringField("_kp_template", it, protected = false)
        }
        // custom_fields may be an object or an array.
        r.optJSONObject("custom_fields")?.let { cf ->
            cf.keys().forEach { name ->
                val value = cf.optString(name, "")
                if (value.isEmpty()) return@forEach
                // The "\$oneTimeCode" key is turned into a protected otp URI and never goes
                // through alias mapping. This uses entry.title, which was already set above.
                if (name == "\$oneTimeCode") entry.setStringField("otp", normalizeTotp(value, entry.title), protected = true)
                else applyAliasedField(name, value, templateId, entry)
            }
        } ?: r.optJSONArray("custom_fields")?.let { cf ->
            for (i in 0 until cf.length()) {
                val pair = cf.optJSONObject(i) ?: continue
                // "label" is preferred and "name" is the fallback. Pairs missing either the name
                // or the value are ignored, and so is "\$oneTimeCode" in this form.
                val name = pair.optString("label", "").ifEmpty { pair.optString("name", "") }
                val value = pair.optString("value", "")
                if (name.isNotEmpty() && value.isNotEmpty()) applyAliasedField(name, value, templateId, entry)
            }
        }
        return true
    }

    /**
     * Where a flat record lands: the first `folders` reference holds the folder path,
     * joined by Keeper's `\` separators. Creates intermediate groups on demand;
     * falls back to [root] when that entry produces no group name.
     */
    private fun destinationGroup(folders: JSONArray?, root: KdbxGroup): KdbxGroup {
        // Only the first folder reference counts. "folder" takes priority over "shared_folder".
        val ref = folders?.optJSONObject(0) ?: return root
        val path = ref.optString("folder", "").ifEmpty { ref.optString("shared_folder", "") }
        if (path.isEmpty()) return root
        var cur = root
        // The path is split on "\", and blank segments are dropped, so "A\\B" and " A \ B " both
        // resolve to A/B. Existing subgroups are matched by exact name before a new one is
        // created.
        path.split("\\").map { it.trim() }.filter { it.isNotEmpty() }.forEach { name ->
            cur = cur.subgroups.firstOrNull { it.name == name } ?: cur.addGroup(name)
        }
        return cur
    }

    /** Map one V3 record with its `fields` and `custom` arrays. */
    private fun importV3Record(r: JSONObject, root: KdbxGroup): Boolean {
        val keeperType = r.optString("type", "")
        val title = r.optString("title", "")
        // This is a var because "note" fields are appended to it, one per line, after the record's
        // own notes.
        var notes = r.optString("notes", "")
        val fields = r.optJSONArray("fields") ?: JSONArray()
        val custom = r.optJSONArray("custom") ?: JSONArray()

        // If a record has several login or password fields, the last one wins. Each url and note
        // is collected instead.
        var login = ""; var password = ""
        val urls = mutableListOf<String>()
        for (i in 0 until fields.length()) {
            val f = fields.optJSONObject(i) ?: continue
            val value = firstValue(f)
            when (f.optString("type", "")) {
                "login" -> login = value.toString()
                "password" -> password = value.toString()
                "url" -> value.toString().takeIf { it.isNotEmpty() }?.let { urls.add(it) }
                "note" -> value.toString().takeIf { it.isNotEmpty() }?.let { notes = if (notes.isEmpty()) it else "$notes\n$it" }
            }
        }
        // A record is skipped only when it has no title, no login, no password, no URL, no notes
        // and no fields at all. Records that have only fields or custom entries are still
        // imported.
        if (title.isEmpty() && login.isEmpty() && password.isEmpty() && urls.isEmpty()
            && notes.isEmpty() && fields.length() == 0 && custom.length() == 0) return false

        // The fallback order is title, then login, then the "—" placeholder. A URL is never used
        // as the title here, unlike in the flat form.
        val entry = root.addEntry(title.ifEmpty { login.ifEmpty { "—" } }, login, password)
        if (urls.isNotEmpty()) entry.url = urls.first()
        // The first URL becomes the entry URL, and the rest go into additionalURLs in their
        // original order.
        if (urls.size > 1) entry.setAdditionalURLs(urls.drop(1))  // keep the remaining url fields
        if (notes.isNotEmpty()) entry.notes = notes
        val templateId = keeperTypeToTemplate[keeperType]?.also {
            entry.setStringField("_kp_template", it, protected = false)
        }

        // Login/password/url/note carry a dedicated entry home; everything else may be meaningful.
        for (i in 0 until fields.length()) fields.optJSONObject(i)?.let { applyV3Field(it, templateId, entry) }
        // custom fields go through the same mapping
        for (i in 0 until custom.length()) custom.optJSONObject(i)?.let { applyV3Field(it, templateId, entry) }
        return true
    }

    /** Map one typed V3 field onto the entry's structured fields. */
    private fun applyV3Field(f: JSONObject, templateId: String?, entry: KdbxEntry) {
        val type = f.optString("type", "")
        val rawLabel = f.optString("label", "")
        val v = firstValue(f)
        when (type) {
            "login", "password", "url", "note", "fileRef" -> { /* dedicated entry home already mirrored */ }

            // Document type owns the flat "Document number"; other templates keep
            // "License Key".
            "licenseNumber" -> if (templateId == "document") {
                setField(templateId, entry, "Document number", v.toString())
            } else {
                setField(templateId, entry, "License Key", v.toString())
            }

            "oneTimeCode" -> v.toString().takeIf { it.isNotEmpty() }?.let {
                entry.setStringField("otp", normalizeTotp(it, entry.title), protected = true)
            }

            "privateKey", "keyPair" -> {
                // If the value is not an object, an empty object is used instead. Every sub-field
                // then reads "", and setField skips it.
                val o = v as? JSONObject ?: JSONObject()
                setField(templateId, entry, "Public Key", o.optString("publicKey", ""))
                setField(templateId, entry, "Private Key", o.optString("privateKey", ""), protected = true)
            }

            "paymentCard" -> {
                val o = v as? JSONObject ?: JSONObject()
                setField(templateId, entry, "Card Number", o.optString("cardNumber", ""), protected = true)
                setField(templateId, entry, "Expiration", o.optString("cardExpirationDate", ""))
                setField(templateId, entry, "CVV", o.optString("cardSecurityCode", ""), protected = true)
            }

            "birthDate" -> setField(templateId, entry, "Date of birth", formatDate(v))

            "address" -> {
                val o = v as? JSONObject ?: JSONObject()
                setField(templateId, entry, "Address", listOf(o.optString("street1", ""), o.optString("street2", ""))
                    .filter { it.isNotEmpty() }.joinToString("\n"))
                setField(templateId, entry, "City", listOf(o.optString("city", ""), o.optString("state", ""))
                    .filter { it.isNotEmpty() }.joinToString(", ").let {
                        // append the postcode
                        val zip = o.optString("zip", "")
                        // The zip is joined with a space after "city, state". When both city and
                        // state are empty, the filter leaves just the zip.
                        if (zip.isEmpty()) it else listOf(it, zip).filter { p -> p.isNotEmpty() }.joinToString(" ")
                    })
                setField(templateId, entry, "Country", o.optString("country", ""))
            }

            // Bank templates own a flat account number field; other templates keep
            // their banking fields as custom entries.
            "accountNumber" -> setField(templateId, entry, "Account number", v.toString())
            "bankAccount" -> {
                val o = v as? JSONObject ?: JSONObject()
                setField(templateId, entry, "Account number", o.optString("accountNumber", ""))
                val routing = o.optString("routingNumber", "")
                if (routing.isNotEmpty()) setField(templateId, entry, "Routing Number", routing)
            }

            "passkey" -> importV3Passkey(v as? JSONObject ?: JSONObject(), entry)

            "expirationDate" -> if (templateId == "document") {
                setField(templateId, entry, "Expiry date", formatDate(v))
            } else {
                setField(templateId, entry, "Expiration", formatDate(v))
            }

            // the PIN is stored protected
            "pinCode" -> setField(templateId, entry, "PIN", v.toString(), protected = true)

            // generic date: under its label, or "Date"
            "date" -> entry.setStringField(uniqueKey(rawLabel.ifEmpty { "Date" }, entry), formatDate(v), protected = false)

            // host → Host + Port
            "host" -> {
                val o = v as? JSONObject ?: JSONObject()
                setField(templateId, entry, "Host", o.optString("hostName", ""))
                val port = o.optString("port", "")
                if (port.isNotEmpty()) setField(templateId, entry, "Port", port)
            }

            // name sub-object → first / last (the middle name joins the last name)
            "name" -> {
                val o = v as? JSONObject ?: JSONObject()
                setField(templateId, entry, "First name", o.optString("first", ""))
                setField(templateId, entry,
                    "Last name",
                    listOf(o.optString("middle", ""), o.optString("last", ""))
                        .filter { it.isNotEmpty() }.joinToString(" "))
            }

            // phone → region + number as a Phone field
            "phone" -> {
                val o = v as? JSONObject ?: JSONObject()
                val number = listOf(o.optString("region", ""), o.optString("number", ""))
                    .filter { it.isNotEmpty() }.joinToString(" ")
                if (number.isNotEmpty()) entry.setStringField(uniqueKey("Phone", entry), number, protected = false)
            }

            // security question Q&A: the answer is a password-equivalent
            "securityQuestion" -> {
                val o = v as? JSONObject ?: JSONObject()
                val q = o.optString("question", ""); val a = o.optString("answer", "")
                if (q.isNotEmpty()) entry.setStringField(uniqueKey("Security Question", entry), q, protected = false)
                if (a.isNotEmpty()) entry.setStringField(uniqueKey("Answer", entry), a, protected = true)
            }

            // Unmapped types keep their label (or type) as a custom field
            else -> rawLabel.ifEmpty { type }.takeIf { it.isNotEmpty() }?.let { key ->
                val strValue = v.toString()
                // Only the "secret" type is stored protected. A value that is a non-empty JSON
                // object or array is stored as its JSON text.
                if (strValue.isNotEmpty()) entry.setStringField(uniqueKey(key, entry), strValue, protected = type == "secret")
            }
        }
    }

    /**
     * Keeper's passkey: {relyingParty, username, userId, credentialId (both
     * base64), privateKey PEM}. When the PEM is a valid private key it maps to our
     * standard [Passkey] slot. Otherwise only the relying party and username are
     * kept as plain custom fields.
     */
    private fun importV3Passkey(o: JSONObject, entry: KdbxEntry) {
        val rp = o.optString("relyingParty", "")
        val user = o.optString("username", "")
        // The private key can be a bare PEM string or an object holding "pem" or "privateKey". Any
        // other shape gives "", which blocks the Passkey path.
        val pem = when (val pk = o.opt("privateKey")) {
            is String -> pk
            is JSONObject -> pk.optString("pem", "").ifEmpty { pk.optString("privateKey", "") }
            else -> ""
        }
        // valid key → the standard Passkey model
        if (rp.isNotEmpty() && pem.isNotEmpty() && PasskeyCrypto.isValidPrivateKeyPem(pem)) {
            val dec = Base64.getDecoder()
            // undecodable base64 falls back to the raw UTF-8 bytes
            fun b64(s: String) = try { dec.decode(s) } catch (_: Throwable) { s.toByteArray() }
            entry.setPasskey(Passkey(
                relyingParty = rp,
                username = user,
                userHandle = b64(o.optString("userId", "")),
                credentialId = b64(o.optString("credentialId", "")),
                privateKeyPem = pem,
            ))
        } else if (rp.isNotEmpty()) {
            // no usable key — still preserve what we have
            entry.setStringField(uniqueKey("Passkey Relying Party", entry), rp, protected = false)
            if (user.isNotEmpty()) entry.setStringField(uniqueKey("Passkey Username", entry), user, protected = false)
        }
    }

    /** Map one Keeper custom-field label onto a template field, or keep it as a custom field. */
    private fun applyAliasedField(label: String, value: String, templateId: String?, entry: KdbxEntry) {
        // The lookup uses the trimmed, lower-cased label, but the fallback below keeps the
        // original label verbatim.
        val lower = label.lowercase().trim()
        val key = fieldAliases[lower]
        // An alias is used only if the entry's template really has that field. A card alias on an
        // identity entry therefore falls through to a custom field. The protection flag then comes
        // from the template field.
        val field = templateId?.let { ItemTemplates.template(it) }?.fields?.firstOrNull { it.name == key }
        if (key != null && field != null) {
            entry.setStringField(key, value, field.protected)
        } else {
            // unknown / no template home → label verbatim, sensitive-looking names protected
            val protected = lower.contains("password") || lower.contains("cvv") || lower.contains("cvc") ||
                lower.contains("pin") || lower.contains("private") || lower.contains("secret")
            entry.setStringField(uniqueKey(label, entry), value, protected)
        }
    }

    /** `value` is usually a one-element array; take the first element. */
    private fun firstValue(f: JSONObject): Any {
        val arr = f.optJSONArray("value")
        // A missing or empty value array yields "", never null, so callers can call toString()
        // freely. A non-array value such as a plain object or string is returned as it is.
        return if (arr != null) (if (arr.length() > 0) arr.get(0) else "") else (f.opt("value") ?: "")
    }

    /** Epoch-millisecond dates print as yyyy-MM-dd (UTC); non-numeric strings pass through. */
    private fun formatDate(v: Any): String {
        val ms = when (v) {
            is Number -> v.toDouble()
            is String -> v.toDoubleOrNull() ?: return v
            else -> return ""
        }
        // Zero or negative epoch values count as "no date" and produce an empty string, which
        // setField then drops. For example, 86400000 formats as 1970-01-02.
        if (ms <= 0) return ""
        // A new formatter on each call, pinned to UTC and Locale.US, so the printed day never
        // shifts with the device time zone or locale.
        val fmt = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date(ms.toLong()))
    }

    /** Convert "\$oneTimeCode" → otpauth URI. A raw Keeper TOTP
     * may be a full otpauth:// URL or a bare base32 seed; normalize it to a valid
     * otpauth:// URI so it generates live codes.
     */
    private fun normalizeTotp(value: String, label: String): String {
        val v = value.trim()
        // Existing otpauth URIs pass through untouched, whatever their case. Only bare seeds are
        // wrapped.
        if (v.lowercase().startsWith("otpauth://")) return v
        // Spaces are stripped from the seed because seeds are often shown in groups of four. The
        // secret itself is not percent-encoded.
        val secret = v.replace(" ", "")
        // A whitespace/unsafe label must not make the OTP URI unparseable:
        // percent-encode it (application/x-www-form-urlencoded).
        val label = URLEncoder.encode(label.ifEmpty { "TOTP" }, "UTF-8")
        return "otpauth://totp/$label?secret=$secret"
    }

    /** First unused variant of [base] on the entry — so duplicate labels never overwrite. */
    private fun uniqueKey(base: String, entry: KdbxEntry): String {
        // An empty string counts as unused, so a field holding "" is reused. Otherwise the suffix
        // starts at 2: "Phone", then "Phone 2", "Phone 3", so a second Keeper field with the same
        // label never overwrites the first.
        if (entry.stringField(base).isEmpty()) return base
        var n = 2
        while (entry.stringField("$base $n").isNotEmpty()) n++
        return "$base $n"
    }

    /** Place [v] in the template's stable field when [templateId] has
     * that field; otherwise fall back to a unique custom field rather than
     * losing the value. */
    private fun setField(templateId: String?, entry: KdbxEntry, stable: String, v: String, protected: Boolean = false) {
        // Empty values are dropped here, so callers may pass optString results without checking
        // them first.
        if (v.isEmpty()) return
        // This check needs both a known template and a field named exactly [stable]. Without a
        // template the value still lands, under a uniqueKey name.
        val hasTemplateField = templateId?.let { ItemTemplates.template(it) }?.fields.orEmpty().any { it.name == stable }
        if (hasTemplateField) entry.setStringField(stable, v, protected)
        else entry.setStringField(uniqueKey(stable, entry), v, protected)
    }
}
