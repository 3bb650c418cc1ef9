package com.talvotro.kipass.kdbx

import java.io.ByteArrayInputStream
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Import a plain KeePass 2 XML (cleartext .xml) export into a group.
 */
object KeePassXMLImport {
    data class Result(val imported: Int, val skipped: Int)

    fun importXml(text: String, into: KdbxGroup): Result {
        // Harden the parser against XXE; features the parser does not support are ignored.
        if (!XmlSafety.depthOK(text)) return Result(0, 0)
        /**
         * Any parse failure, including a rejected doctype, yields an empty result rather than an
         * exception.
         */
        val doc = runCatching {
            val f = XmlSafety.hardenedFactory()
            f.newDocumentBuilder().parse(ByteArrayInputStream(text.toByteArray(Charsets.UTF_8)))
        }.getOrNull() ?: return Result(0, 0)
        val r = doc.documentElement ?: return Result(0, 0)
        /**
         * A KeePassFile root without a Root child falls back to scanning the document element
         * itself.
         */
        val rootEl = if (r.tagName == "KeePassFile") child(r, "Root") ?: r else r

        var imported = 0
        for (g in children(rootEl, "Group")) importGroupContents(g, into, 0).let { imported += it }
        /**
         * Skipped entries are not counted, so the skipped field of the result is always zero.
         */
        for (e in children(rootEl, "Entry")) if (importEntry(e, into)) imported++
        return Result(imported, 0)
    }

    private const val MAX_GROUP_DEPTH = 512

    private fun importGroupContents(src: Element, target: KdbxGroup, depth: Int): Int {
        // Groups at or beyond 512 levels are dropped with their entries, bounding recursion on
        // hostile input.
        if (depth >= MAX_GROUP_DEPTH) return 0
        var n = 0
        for (e in children(src, "Entry")) if (importEntry(e, target)) n++
        for (g in children(src, "Group")) {
            val name = child(g, "Name")?.textContent.orEmpty()
            // A group with no name merges its contents into the parent instead of creating an
            // unnamed group.
            val sub = if (name.isEmpty()) target else target.addGroup(name)
            n += importGroupContents(g, sub, depth + 1)
        }
        return n
    }

    private fun importEntry(src: Element, target: KdbxGroup): Boolean {
        val fields = HashMap<String, String>()
        var otp = ""
        for (s in children(src, "String")) {
            val key = child(s, "Key")?.textContent ?: continue
            val value = child(s, "Value")?.textContent ?: ""
            // Either key becomes the protected otp field; if both appear, the later one in
            // document order wins.
            if (key == "otp" || key == "TOTP Seed") otp = value
            fields[key] = value
        }
        val title = fields["Title"].orEmpty(); val user = fields["UserName"].orEmpty()
        val pw = fields["Password"].orEmpty(); val url = fields["URL"].orEmpty(); val notes = fields["Notes"].orEmpty()
        // Entries with only notes or custom fields are skipped and not counted as imported.
        if (title.isEmpty() && user.isEmpty() && pw.isEmpty() && url.isEmpty()) return false
        // An empty title falls back to the user name.
        val e = target.addEntry(title.ifEmpty { user }, user, pw)
        if (url.isNotEmpty()) e.url = url
        if (notes.isNotEmpty()) e.notes = notes
        child(src, "Tags")?.textContent?.takeIf { it.isNotEmpty() }?.let { e.tags = it }
        child(src, "IconID")?.textContent?.toIntOrNull()?.let { e.iconId = it }
        if (otp.isNotEmpty()) e.setStringField("otp", otp, true)
        // The original key "TOTP Seed" is excluded here as well, so it is kept only as the
        // protected otp field.
        val kept = setOf("Title", "UserName", "Password", "URL", "Notes", "otp", "TOTP Seed")
        for ((k, v) in fields) if (k !in kept) {
            if (v.isNotEmpty()) e.setStringField(k, v, false)
        }
        return true
    }

    private fun children(parent: Element, name: String): List<Element> {
        val out = ArrayList<Element>()
        val kids = parent.childNodes
        for (i in 0 until kids.length) {
            val n = kids.item(i)
            // Only direct children are matched, never deeper descendants with the same tag.
            if (n.nodeType == Node.ELEMENT_NODE && (n as Element).tagName == name) out.add(n)
        }
        return out
    }
    private fun child(parent: Element, name: String): Element? = children(parent, name).firstOrNull()
}
