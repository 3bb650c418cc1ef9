package com.talvotro.kipass.kdbx

import com.talvotro.kipass.kdbx.ItemTemplate.Field

/**
 * Templates per tipo di voce del vault: l'entry resta un comune titolo + password + note + URL,
 * ma il tipo (marker [MARKER_KEY]) fissa il set di campi guidati.
 * Applicazione ADDITIVA e non distruttiva: inserisce solo i campi mancanti.
 * Il tipo "login" non ha campi, è il default.
 */
object ItemTemplates {

    /**
     * This key is stored as a string field on each entry, so changing it stops existing entries
     * from being recognised as typed.
     */
    const val MARKER_KEY = "_kp_template"

    // Tipi disponibili, in ordine; i campi non specificati usano i default di Field.
    val all: List<ItemTemplate> = listOf(
        ItemTemplate("login", emptyList()),
        ItemTemplate("card", listOf(
            Field("Cardholder", group = "card_details"),
            Field("Card Number", true, "card_details"),
            Field("Expiration", group = "card_details", dataType = CustomFieldType.MONTHYEAR),
            Field("Brand", group = "card_details"), Field("CVV", true, "card_security"),
            Field("PIN", true, "card_security")
        )),
        ItemTemplate("identity", listOf(
            Field("First name", group = "identity_identity"), Field("Last name", group = "identity_identity"),
            Field("Date of birth", group = "identity_identity", dataType = CustomFieldType.DATE),
            Field("Email", group = "identity_contact"), Field("Phone", group = "identity_contact"),
            Field("Address", group = "identity_contact"), Field("City", group = "identity_contact"),
            Field("Country", group = "identity_contact")
        )),
        ItemTemplate("ssh", listOf(
            Field("Public Key", group = "ssh_keys"), Field("Private Key", true, "ssh_keys"),
            Field("Passphrase", true, "ssh_keys"),
            Field("Fingerprint", group = "ssh_details"), Field("Comment", group = "ssh_details")
        )),
        ItemTemplate("bank", listOf(
            Field("Bank", group = "bank_account"), Field("Account holder", group = "bank_account"),
            Field("IBAN", group = "bank_account"),
            Field("BIC/SWIFT", group = "bank_account"),
            Field("Account number", group = "bank_account"),
            Field("PIN", true, "bank_security")
        )),
        ItemTemplate("wifi", listOf(
            Field("SSID"), Field("Password", true),
            Field("Encryption")
        )),
        ItemTemplate("license", listOf(
            Field("Product"), Field("License Key", true),
            Field("Owner"), Field("Email"), Field("Version")
        )),
        ItemTemplate("document", listOf(
            Field("Full name", group = "document_document"),
            Field("Document number", true, "document_document"),
            Field("Country", group = "document_document"),
            Field("Issue date", group = "document_dates", dataType = CustomFieldType.DATE),
            Field("Expiry date", group = "document_dates", dataType = CustomFieldType.DATE)
        )),
        ItemTemplate("database", listOf(
            Field("Host"), Field("Port", dataType = CustomFieldType.NUMBER),
            Field("Database"), Field("Type")
        )),
        ItemTemplate("server", listOf(
            Field("Host"), Field("Port", dataType = CustomFieldType.NUMBER), Field("Type")
        )),
        ItemTemplate("health", listOf(
            Field("Provider"), Field("Policy Number", true),
            Field("Group Number"), Field("Member ID", true)
        )),
        ItemTemplate("membership", listOf(
            Field("Organization"), Field("Membership ID"), Field("Member Name"),
            Field("Expiration", dataType = CustomFieldType.DATE)
        ))
    )

    /**
     * Returns null for an unknown id, so callers must handle types that are not in the list.
     */
    fun template(id: String): ItemTemplate? = all.find { it.id == id }

    /**
     * An empty marker reads as null, so an entry with an empty marker looks the same as one
     * without any template.
     */
    fun templateId(entry: KdbxEntry): String? = entry.stringField(MARKER_KEY).ifEmpty { null }

    /**
     * Inserisce i campi mancanti del template. Additiva/non distruttiva: se il campo esiste già (nome
     * stabile) NON viene toccato (mantiene il valore). [nameFor] dà il nome del campo da creare
     * (default = nome del template).
     */
    fun apply(template: ItemTemplate, entry: KdbxEntry, nameFor: (String) -> String = { it }) {
        // The marker is written first, without protection, and always overwrites the previous id.
        // Applying a second template changes the type but keeps the fields added by the first one.
        entry.setStringField(MARKER_KEY, template.id, false)
        // Fields are created in template order, so the list order sets the order in which new
        // fields are added.
        for (fd in template.fields) {
            // The check and the creation both use the mapped name. If the mapping changes between
            // calls, the same template field is created again under the new name.
            val name = nameFor(fd.name)
            // An empty field counts as missing. It is rewritten with an empty value, and its
            // protected flag is reset to the template's. A field with a value keeps its value, its
            // protection and its type.
            if (entry.stringField(name).isEmpty()) {
                entry.setStringField(name, "", fd.protected)
                // TEXT è il default: si registra solo un tipo esplicito.
                if (fd.dataType != CustomFieldType.TEXT) entry.setFieldDataType(name, fd.dataType)
            }
        }
    }
}
