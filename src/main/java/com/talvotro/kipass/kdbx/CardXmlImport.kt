package com.talvotro.kipass.kdbx

import java.io.StringReader
import org.w3c.dom.Element
import org.w3c.dom.Node
import org.xml.sax.InputSource

/**
 * Imports the card-based XML export of SafeInCloud (and Secrets):
 * ```
 * <database>
 *   <label name="Work" id="1"/>
 *   <card title="Mail" star="true">
 *     <field name="Login" type="login">bob</field>
 *     <field name="Password" type="password">…</field>
 *     <field name="Website" type="website">https://…</field>
 *     <field name="One-time password" type="one_time_password">otpauth://…</field>
 *     <notes>…</notes>
 *     <label_id>1</label_id>
 *   </card>
 * </database>
 * ```
 * Typed fields land in the standard entry fields, every other field becomes a custom field
 * (password / secret / pin types protected) and labels become tags. Template cards are passed over
 * without being counted; deleted cards and cards with nothing but a title count as skipped.
 */
object CardXmlImport {

    data class Result(val imported: Int, val skipped: Int)

    /**
     * Allows a BOM, an XML declaration and whitespace. The tag must be followed by whitespace or
     * '>', so "<databases>" doesn't match.
     */
    private val ROOT = Regex("""^\uFEFF?\s*(<\?xml[^>]*>\s*)?<database[\s>]""")
    private val PROTECTED_TYPES = setOf("password", "secret", "pin", "one_time_password")
    private val STANDARD = setOf("Title", "UserName", "Password", "URL", "Notes", "otp")

    /** Sniff: a `<database>` root element holding `<card>` elements. */
    fun looksLike(text: String): Boolean = ROOT.containsMatchIn(text) && text.contains("<card")

    fun importXml(text: String, into: KdbxGroup): Result {
        if (!XmlSafety.depthOK(text)) return Result(0, 0)
        // Hardened against XXE; features the parser lacks are ignored. Any parse failure gives 0/0.
        val doc = runCatching {
            val f = XmlSafety.hardenedFactory()
            // Parsed from the already-decoded text, so a declared encoding can't garble it.
            f.newDocumentBuilder().parse(InputSource(StringReader(text)))
        }.getOrNull() ?: return Result(0, 0)
        val root = doc.documentElement ?: return Result(0, 0)
        /**
         * A repeated id keeps the last name. Missing attributes read as "".
         */
        val labels = children(root, "label").associate { it.getAttribute("id") to it.getAttribute("name") }

        var imported = 0; var skipped = 0
        for (card in children(root, "card")) {
            if (card.getAttribute("template") == "true") continue
            // Deleted cards are counted as skipped without being imported.
            if (card.getAttribute("deleted") != "true" && importCard(card, labels, into)) imported++ else skipped++
        }
        return Result(imported, skipped)
    }

    private fun importCard(card: Element, labels: Map<String, String>, into: KdbxGroup): Boolean {
        val title = card.getAttribute("title")
        var user = ""; var password = ""; var otp = ""
        val urls = mutableListOf<String>()
        val custom = mutableListOf<Triple<String, String, Boolean>>()
        for (f in children(card, "field")) {
            // textContent includes the text of any nested elements.
            val v = f.textContent.orEmpty()
            // Blank fields are dropped entirely, so they never take a standard slot.
            if (v.isBlank()) continue
            val type = f.getAttribute("type")
            // The first login / password / OTP takes the standard slot; repeats become custom fields.
            when {
                type == "login" && user.isEmpty() -> user = v
                type == "password" && password.isEmpty() -> password = v
                type == "one_time_password" && otp.isEmpty() -> otp = v.trim()
                // Every website field goes to the URL list; the first becomes URL.
                type == "website" -> urls += v.trim()
                else -> custom += Triple(f.getAttribute("name").ifEmpty { type }, v, type in PROTECTED_TYPES)
            }
        }
        // Only the first notes element is read.
        val notes = children(card, "notes").firstOrNull()?.textContent.orEmpty()
        if (user.isEmpty() && password.isEmpty() && otp.isEmpty() && urls.isEmpty() && notes.isBlank() &&
            custom.isEmpty()
        ) return false

        val entry = into.addEntry(title.ifEmpty { user }, user, password)
        if (urls.isNotEmpty()) entry.url = urls.first()
        if (urls.size > 1) entry.setAdditionalURLs(urls.drop(1))
        if (notes.isNotBlank()) entry.notes = notes
        // The label is read back from the entry as stored, not from the raw title attribute.
        if (otp.isNotEmpty()) entry.setStringField("otp", normalizeTotp(otp, entry.title), protect = true)
        // Ids are trimmed; unknown ids and labels with empty names add no tag.
        children(card, "label_id").mapNotNull { labels[it.textContent.trim()]?.takeIf(String::isNotEmpty) }
            .forEach(entry::addTag)
        for ((label, value, protect) in custom) entry.setStringField(uniqueKey(label, entry), value, protect)
        return true
    }

    /** An otpauth:// URI passes through; a bare Base32 seed is wrapped in one. */
    private fun normalizeTotp(v: String, label: String): String =
        if (v.startsWith("otpauth://", ignoreCase = true)) v
        else MigrationAccount(label, "", v.filterNot { it.isWhitespace() }, 6, 30, "SHA1", isTotp = true).otpauthUri

    /** `label`, or `label 2…` when taken; standard field names always count as taken. */
    private fun uniqueKey(label: String, entry: KdbxEntry): String {
        val base = ImportFieldLabel.safe(label)
        if (base !in STANDARD && entry.stringField(base).isEmpty()) return base
        var n = 2
        while (entry.stringField("$base $n").isNotEmpty()) n++
        return "$base $n"
    }

    private fun children(parent: Element, name: String): List<Element> {
        val kids = parent.childNodes
        // Only direct children are matched, not deeper descendants.
        return (0 until kids.length).map { kids.item(it) }
            .filter { it.nodeType == Node.ELEMENT_NODE && (it as Element).tagName == name }.map { it as Element }
    }
}
