/*
 * Parses a LastPass secure-note body that starts with "NoteType:" into key/value pairs and writes
 * them onto a KdbxEntry. apply first splits the text into fields. Multi-line values and PEM blocks
 * stay with their field, and everything after a "Notes:" key is kept as a note tail. It then looks
 * up the note type in a fixed table and applies the matching item template. Each mapped key goes
 * to the entry's URL, username, password or a template field; unmapped keys become custom fields
 * with unique names. convert, month and year rewrite numeric and date-like text into a field
 * type's stored form.
 */
package com.talvotro.kipass.kdbx

import java.util.Locale

/**
 * Interprets a LastPass Secure Note body: "NoteType:" templates ("Key:Value" lines plus an optional trailing "Notes:" block).
 * Known note types are mapped onto item templates, key names are translated to the template's field names,
 * and values are converted into the target field type (falling back to a text field on failure).
 * Unknown fields become (possibly sensitive) custom fields.
 */
object LastPassSecureNote {

    private class Mapping(val template: String?, val fields: Map<String, String>)

    /**
     * Keys are lowercase because apply lowercases the parsed note type before lookup. An unknown
     * type falls back to an empty Mapping, so all its keys become custom fields.
     */
    private val mappings: Map<String, Mapping> = mapOf(
        "credit card" to Mapping("card", mapOf(
            "name on card" to "Cardholder", "type" to "Brand", "number" to "Card Number",
            "security code" to "CVV", "expiration date" to "Expiration",
        )),
        "bank account" to Mapping("bank", mapOf(
            "bank name" to "Bank", "account number" to "Account number", "swift code" to "BIC/SWIFT",
            "iban number" to "IBAN", "pin" to "PIN",
        )),
        "wi-fi password" to Mapping("wifi", mapOf(
            "ssid" to "SSID", "password" to "Password", "encryption" to "Encryption",
        )),
        "driver's license" to Mapping("document", mapOf(
            "name" to "Full name", "number" to "Document number", "country" to "Country",
            "expiration date" to "Expiry date",
        )),
        "passport" to Mapping("document", mapOf(
            "name" to "Full name", "number" to "Document number", "country" to "Country",
            "issued date" to "Issue date", "expiration date" to "Expiry date",
        )),
        "social security" to Mapping("document", mapOf(
            "name" to "Full name", "number" to "Document number",
        )),
        "database" to Mapping("database", mapOf(
            "type" to "Type", "hostname" to "Host", "port" to "Port", "database" to "Database",
            "username" to "@username", "password" to "@password",
        )),
        "server" to Mapping("server", mapOf(
            "hostname" to "Host", "username" to "@username", "password" to "@password",
        )),
        "ssh key" to Mapping("ssh", mapOf(
            "public key" to "Public Key", "private key" to "Private Key", "passphrase" to "Passphrase",
        )),
        "software license" to Mapping("license", mapOf(
            "license key" to "License Key", "licensee" to "Owner", "version" to "Version",
            "support email" to "Email",
        )),
        "health insurance" to Mapping("health", mapOf(
            "company" to "Provider", "policy number" to "Policy Number", "group id" to "Group Number",
            "member id" to "Member ID",
        )),
        "insurance" to Mapping("health", mapOf(
            "company" to "Provider", "policy number" to "Policy Number", "group id" to "Group Number",
            "member id" to "Member ID",
        )),
        "membership" to Mapping("membership", mapOf(
            "organization" to "Organization", "membership number" to "Membership ID",
            "member name" to "Member Name", "expiration date" to "Expiration", "website" to "@url",
            "password" to "@password",
        )),
        "email account" to Mapping(null, mapOf("username" to "@username", "password" to "@password")),
        "instant messenger" to Mapping(null, mapOf("username" to "@username", "password" to "@password")),
        "address" to Mapping("identity", mapOf(
            "first name" to "First name", "last name" to "Last name", "birthday" to "Date of birth",
            "email address" to "Email", "phone" to "Phone", "address 1" to "Address",
            "city / town" to "City", "country" to "Country",
        )),
    )

    private val months: Map<String, Int> = buildMap {
        val names = listOf(
            "january", "february", "march", "april", "may", "june", "july", "august",
            "september", "october", "november", "december",
        )
        // Each month is stored under its full name and its three-letter prefix, so "september" and
        // "sep" both give 9; "may" is simply put twice with the same value.
        names.forEachIndexed { i, m ->
            put(m, i + 1)
            put(m.take(3), i + 1)
        }
    }

    /**
     * Interprets [extra] ("Key:Value" lines, optionally ending in a "Notes:" block) as a LastPass "NoteType" template.
     * On recognition fills [entry] (fields, URL, username, password and notes) and returns true; otherwise returns
     * false without touching [entry].
     */
    fun apply(extra: String, entry: KdbxEntry): Boolean {
        // Normalising CRLF first means the later split on "\n" leaves no trailing "\r" on keys or
        // values.
        val text = extra.replace("\r\n", "\n")
        // Nothing is written to entry before the later checks pass, so every false return leaves
        // it unchanged.
        if (!text.startsWith("NoteType:")) return false

        // Lines that are not "Key:" lines continue the value of the preceding field; a "Notes:" field takes
        // all remaining lines.
        val pairs = mutableListOf<Pair<String, StringBuilder>>()
        // Once non-null, every remaining line goes here verbatim, even lines that look like "Key:"
        // lines.
        var notesTail: MutableList<String>? = null
        var inPem = false
        for (raw in text.split("\n")) {
            if (notesTail != null) {
                notesTail.add(raw)
                continue
            }
            // Inside a PEM block (-----BEGIN ... -----END) every line is taken literally.
            if (inPem) {
                // pairs.last() cannot be empty here, because inPem is only set after a pair has
                // been added.
                pairs.last().second.append('\n').append(raw)
                if (raw.contains("-----END")) inPem = false
                continue
            }
            // Only the first colon splits the line, so "Hostname:db:5432" gives key "Hostname" and
            // value "db:5432".
            val colon = raw.indexOf(':')
            // A colon followed by "//" (as in URLs) does not start a field.
            if (colon >= 0 && isKey(raw.substring(0, colon)) && !raw.startsWith("//", colon + 1)) {
                val key = raw.substring(0, colon).trim()
                val value = raw.substring(colon + 1)
                // The "notes" key matches in any case, while "NoteType" below must match exactly.
                if (key.lowercase() == "notes") notesTail = mutableListOf(value)
                else {
                    pairs.add(key to StringBuilder(value))
                    if (value.contains("-----BEGIN") && !value.contains("-----END")) inPem = true
                }
            } else if (pairs.isNotEmpty()) {
                pairs.last().second.append('\n').append(raw)
                if (raw.contains("-----BEGIN") && !raw.contains("-----END")) inPem = true
            }
        }

        // If the first line's value began with "//", that line was not taken as a key, no NoteType
        // pair exists and apply returns false.
        val typeIndex = pairs.indexOfFirst { it.first == "NoteType" }
        if (typeIndex < 0) return false
        // Continuation lines of the NoteType value become a body that is prepended to the notes.
        // limit = 2 keeps all of them together after the first line.
        val typeLines = pairs[typeIndex].second.toString().split("\n", limit = 2)
        val noteType = typeLines[0].trim()
        val body = listOfNotNull(typeLines.getOrNull(1))

        val mapping = mappings[noteType.lowercase()] ?: Mapping(null, emptyMap())
        // The template is applied before the field loop, so field values set below are written
        // after whatever the template sets.
        val template = mapping.template?.let { ItemTemplates.template(it) }
        template?.let { ItemTemplates.apply(it, entry) }

        for ((keyName, valueBuilder) in pairs) {
            if (keyName == "NoteType" || keyName == "Language") continue
            // Empty values are skipped, so they neither overwrite template fields nor create empty
            // custom fields.
            val value = valueBuilder.toString().trim()
            if (value.isEmpty()) continue
            val mapped = mapping.fields[keyName.lowercase()]
            if (mapped != null) {
                when (mapped) {
                    "@url" -> { entry.url = value; continue }
                    "@username" -> { entry.username = value; continue }
                    "@password" -> { entry.password = value; continue }
                }
                // def is null when there is no template (for example "email account") or the
                // template lacks the field name. The value is then stored as unprotected text with
                // no conversion.
                val def = template?.fields?.firstOrNull { it.name == mapped }
                // Convert into the target field type, fall back to a text field if that fails.
                var stored = value
                val dataType = def?.dataType
                // If conversion fails, the raw text is kept and the field is switched to TEXT, so
                // the stored text matches its declared type.
                if (dataType != null && dataType != CustomFieldType.TEXT) {
                    val converted = convert(value, dataType)
                    if (converted != null) stored = converted
                    else entry.setFieldDataType(mapped, CustomFieldType.TEXT)
                }
                entry.setStringField(mapped, stored, def?.protected ?: false)
            } else {
                // The custom-field name comes from ImportFieldLabel.safe, but sensitivity is
                // judged from the original LastPass key.
                val key = uniqueKey(keyName, entry)
                entry.setStringField(key, value, isSensitive(keyName))
            }
        }

        // License items get their Product field from the entry title when no value filled it.
        if (template?.id == "license") {
            if (entry.stringField("Product").isEmpty()) entry.setStringField("Product", entry.title, false)
        }

        // The notes are replaced, not appended to: the NoteType continuation lines come first,
        // then the Notes tail, joined and trimmed.
        entry.notes = (body + (notesTail ?: emptyList()))
            .joinToString("\n").trim()
        return true
    }

    private fun isKey(s: String): Boolean {
        val t = s.trim()
        // A key is at most 40 characters, starts with a letter and uses only letters, digits and
        // the listed punctuation. "Hello, world: x" fails because of the comma, so that line
        // continues the previous value.
        return t.isNotEmpty() && t.length <= 40 && t[0].isLetter() && t.all {
            it.isLetterOrDigit() || it in " '’./()-"
        }
    }

    private fun isSensitive(key: String): Boolean {
        val k = key.lowercase()
        // Matching is by case-insensitive substring, so "Admin Password" or "PIN Code" is stored
        // as protected.
        return listOf("password", "pin", "cvv", "security code", "secret", "private",
            "passphrase", "license key").any { k.contains(it) }
    }

    private fun uniqueKey(key: String, entry: KdbxEntry): String {
        val base = ImportFieldLabel.safe(key)
        var k = base
        var i = 2
        // Numbering starts at 2: if "Label" already has a value, the candidates are "Label 2",
        // then "Label 3". A field with an empty value counts as free.
        while (entry.stringField(k).isNotEmpty()) k = "$base $i".also { i++ }
        return k
    }

    /** Converts the value into the stored form of [type] (number, YYYY-MM or YYYY-MM-DD), or null. */
    private fun convert(value: String, type: CustomFieldType): String? {
        // Runs of comma, space, slash, dot or hyphen separate the parts, so "Mar 2027", "03/2027"
        // and "2027-03" each give two parts.
        val parts = value.trim().split(Regex("[, /.\\-]+")).filter { it.isNotEmpty() }
        return when (type) {
            // A NUMBER must be the whole trimmed value parsed as a Long, so "12 34" returns null.
            CustomFieldType.NUMBER -> value.trim().takeIf { it.toLongOrNull() != null }
            CustomFieldType.MONTHYEAR -> when {
                // Month-year is tried before year-month. For "Mar 2027", year("2027") is 2027 and
                // month("Mar") is 3, giving "2027-03".
                parts.size == 2 && year(parts[1]) != null && month(parts[0]) != null ->
                    "%04d-%02d".format(Locale.ROOT, year(parts[1]), month(parts[0]))
                parts.size == 2 && year(parts[0]) != null && month(parts[1]) != null ->
                    "%04d-%02d".format(Locale.ROOT, year(parts[0]), month(parts[1]))
                else -> null
            }
            CustomFieldType.DATE -> when {
                // Month-day-year ordering comes first: "March 5, 2027" splits into "March", "5"
                // and "2027" and gives "2027-03-05".
                parts.size == 3 && year(parts[2]) != null && month(parts[0]) != null && parts[1].toIntOrNull() != null ->
                    "%04d-%02d-%02d".format(Locale.ROOT, year(parts[2]), month(parts[0]), parts[1].toInt())
                // The ISO-like year-month-day order, for example "2027-03-05", is handled next.
                parts.size == 3 && year(parts[0]) != null && month(parts[1]) != null && parts[2].toIntOrNull() != null ->
                    "%04d-%02d-%02d".format(Locale.ROOT, year(parts[0]), month(parts[1]), parts[2].toInt())
                // A month and year alone are stored as the first day of that month, so "Mar 2027"
                // gives "2027-03-01".
                parts.size == 2 && year(parts[1]) != null && month(parts[0]) != null ->
                    "%04d-%02d-01".format(Locale.ROOT, year(parts[1]), month(parts[0]))
                else -> null
            }
            else -> null
        }
    }

    private fun month(s: String): Int? {
        // Numeric months are accepted only in the range 1 to 12. Otherwise the value is looked up
        // by name, so "13" returns null.
        s.toIntOrNull()?.takeIf { it in 1..12 }?.let { return it }
        return months[s.lowercase()]
    }

    /**
     * Only exactly four characters count, so a two-digit year such as "27" is rejected.
     */
    private fun year(s: String): Int? = s.takeIf { it.length == 4 }?.toIntOrNull()
}
