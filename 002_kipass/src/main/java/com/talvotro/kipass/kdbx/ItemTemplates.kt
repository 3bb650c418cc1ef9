package com.talvotro.kipass.kdbx

import com.talvotro.kipass.kdbx.ItemTemplate.Field

/**
 * Item templates — curated sets of fields that make a plain login entry into
 * something richer: an SSH key, a payment card, an identity, a WiFi network,
 * and so on. A template is applied to ordinary KDBX fields; it has no new data
 * model.
 *
 * Secret-ness is part of the template: any field marked [ItemTemplate.Field.protected]
 * is stored as a protected KDBX field.
 */
object ItemTemplates {

    /** Reserved field used to record which template built an entry. */
    const val MARKER_KEY = "_kp_template"

    /**
     * The "login" template has no fields, so applying it only sets the marker.
     */
    val all: List<ItemTemplate> = listOf(
        ItemTemplate("login", emptyList()),
        ItemTemplate("card", listOf(
            Field("Cardholder"), Field("Card Number", true), Field("Expiration"),
            Field("CVV", true), Field("PIN", true), Field("Brand"),
        )),
        ItemTemplate("identity", listOf(
            Field("First name"), Field("Last name"), Field("Email"), Field("Phone"),
            Field("Address"), Field("City"), Field("Country"), Field("Date of birth"),
        )),
        ItemTemplate("ssh", listOf(
            Field("Public Key"), Field("Private Key", true), Field("Passphrase", true),
            Field("Fingerprint"), Field("Comment"),
        )),
        ItemTemplate("bank", listOf(
            Field("Bank"), Field("Account holder"), Field("IBAN"), Field("BIC/SWIFT"),
            Field("Account number"), Field("PIN", true),
        )),
        ItemTemplate("wifi", listOf(
            Field("SSID"), Field("Password", true), Field("Encryption"),
        )),
        ItemTemplate("license", listOf(
            Field("Product"), Field("License Key", true), Field("Owner"),
            Field("Email"), Field("Version"),
        )),
        ItemTemplate("document", listOf(
            Field("Full name"), Field("Document number", true), Field("Country"),
            Field("Issue date"), Field("Expiry date"),
        )),
        ItemTemplate("database", listOf(
            Field("Host"), Field("Port"), Field("Database"), Field("Type"),
        )),
        ItemTemplate("server", listOf(
            Field("Host"), Field("Port"), Field("Type"),
        )),
        ItemTemplate("health", listOf(
            Field("Provider"), Field("Policy Number", true), Field("Group Number"),
            Field("Member ID", true),
        )),
        ItemTemplate("membership", listOf(
            Field("Organization"), Field("Membership ID"), Field("Member Name"),
            Field("Expiration"),
        )),
    )

    /**
     * Returns null for an unknown id; ids are unique in [all], so the first match is the only one.
     */
    fun template(id: String): ItemTemplate? = all.firstOrNull { it.id == id }

    /** Which template (if any) an entry was built from. */
    fun templateId(entry: KdbxEntry): String? =
        entry.stringField(MARKER_KEY).ifEmpty { null }

    /**
     * Apply a template to an entry in place: record the marker and add any
     * template fields the entry doesn't already have (existing values are
     * never overwritten). [nameFor] maps each template field name to the key
     * used in the entry; it defaults to identity.
     */
    fun apply(
        template: ItemTemplate,
        entry: KdbxEntry,
        nameFor: (String) -> String = { it },
    ) {
        // The marker is written before the fields and overwrites any earlier marker, so
        // re-applying another template switches the recorded id but leaves the old template's
        // fields in place.
        entry.setStringField(MARKER_KEY, template.id, protected = false)
        for (f in template.fields) {
            // Two template names that map to the same key share one field, and the first one in
            // template order decides its protection.
            val name = nameFor(f.name)
            // An empty value counts as absent, so a field holding "" is rewritten as empty with
            // the template's protection flag; a field with text keeps both its value and its flag.
            if (entry.stringField(name).isEmpty()) {
                entry.setStringField(name, "", protected = f.protected)
            }
        }
    }
}
