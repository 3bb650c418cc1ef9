package com.talvotro.kipass.kdbx

import javax.xml.parsers.DocumentBuilderFactory

/**
 * Lightweight pre-parse guard for the XML importers. It tracks ELEMENT-nesting depth and rejects
 * any document that exceeds [MAX_DEPTH], so a pathologically deep document never reaches the
 * parser.
 */
object XmlSafety {

    /**
     * A DOM parser factory hardened against XXE, for the XML importers; features the parser does
     * not support are ignored.
     */
    fun hardenedFactory(): DocumentBuilderFactory = DocumentBuilderFactory.newInstance().apply {
        for (feat in listOf(
            "http://apache.org/xml/features/disallow-doctype-decl" to true,
            "http://xml.org/sax/features/external-general-entities" to false,
            "http://xml.org/sax/features/external-parameter-entities" to false,
            "http://javax.xml.XMLConstants/feature/secure-processing" to true,
        )) runCatching { setFeature(feat.first, feat.second) }
        runCatching { isXIncludeAware = false }
        // Turned off as well as the feature flags, since those flags may be silently
        // unsupported by the platform parser.
        isExpandEntityReferences = false
    }

    /** Element-nesting ceiling. */
    const val MAX_DEPTH: Int = 512

    /** True if [text]'s element nesting never exceeds [max]. Scans the UTF-8 bytes of [text]. */
    fun depthOK(text: String, max: Int = MAX_DEPTH): Boolean = depthOK(text.toByteArray(Charsets.UTF_8), max)

    /** True if [data]'s element nesting never exceeds [max]. Comments, CDATA, `<?…?>` and
     *  `<!DOCTYPE …>` are skipped (treated as atomic) so their contents can't inflate the depth count. */
    fun depthOK(data: ByteArray, max: Int = MAX_DEPTH): Boolean {
        val s = data
        val n = s.size
        var i = 0
        var depth = 0
        while (i < n) {
            if (s[i] != '<'.code.toByte()) { i++; continue }
            if (i + 1 < n) {
                when (s[i + 1].toInt()) {
                    '!'.code, '?'.code -> {             // comment / CDATA / DOCTYPE / prolog
                        // Comments, CDATA and `<?…?>` skip to their own terminator; a DOCTYPE
                        // skips to the first '>', so one containing '>' ends early; its contents
                        // never change the depth.
                        val (open, close) = when {
                            startsAt(s, i, "<!--") -> 4 to "-->"
                            startsAt(s, i, "<![CDATA[") -> 9 to "]]>"
                            s[i + 1] == '?'.code.toByte() -> 2 to "?>"
                            else -> 2 to ">"
                        }
                        i = skipPast(s, i + open, close)
                        continue
                    }
                    '/'.code -> {
                        // A stray closing tag at depth 0 does not go negative, so it cannot earn
                        // headroom for later nesting.
                        if (depth > 0) depth--
                        i += 2
                        while (i < n && s[i] != '>'.code.toByte()) i++
                        i++
                        continue
                    }
                }
            }
            // A start/empty-element tag. Find its closing '>' honouring quoted attribute values
            // (which may contain '<' or '>'). An empty tag (`…/>`) doesn't add depth.
            var j = i + 1
            var inAttr = false
            var quote = 0
            while (j < n) {
                val c = s[j].toInt()
                // Inside a quoted value only the matching quote ends it, so '>' in an attribute
                // doesn't close the tag.
                if (inAttr) { if (c == quote) inAttr = false }
                else if (c == '"'.code || c == '\''.code) { inAttr = true; quote = c }
                else if (c == '>'.code) break
                j++
            }
            // j < n excludes an unterminated tag; j - 1 > i stops a bare "<>" from reading the '<'
            // itself as the slash.
            val selfClosing = j < n && j - 1 > i && s[j - 1] == '/'.code.toByte()
            if (!selfClosing) {
                depth += 1
                // Fails as soon as the limit is passed: with max 512, the 513th open element
                // returns false.
                if (depth > max) return false
            }
            // An unterminated final tag leaves j = n, so i passes the end and the loop exits,
            // having already counted that tag's depth.
            i = j + 1
        }
        return true
    }

    private fun startsAt(s: ByteArray, at: Int, t: String): Boolean =
        at + t.length <= s.size && t.indices.all { s[at + it] == t[it].code.toByte() }

    private fun skipPast(s: ByteArray, from: Int, t: String): Int {
        var k = from
        while (k < s.size && !startsAt(s, k, t)) k++
        return k + t.length
    }
}
