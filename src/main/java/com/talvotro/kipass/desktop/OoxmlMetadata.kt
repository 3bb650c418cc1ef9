package com.talvotro.kipass.desktop

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.InputSource
import org.xml.sax.helpers.DefaultHandler

/**
 * Reads descriptive (document-properties) metadata from modern Office OOXML documents
 * (.docx/.xlsx/.pptx) — the `docProps/core.xml` part of the zip container. Pure JVM
 * (java.util.zip + JAXP SAX); nothing is written. Files without that part yield null.
 * All extraction is best-effort.
 */
data class OoxmlMetadata(
    val title: String? = null,
    val creator: String? = null,
    val subject: String? = null,
    val lastModifiedBy: String? = null,
    val created: String? = null,
    val modified: String? = null,
) {
    /**
     * True when any one field was found, so an empty core.xml still yields an instance whose
     * hasDetails is false.
     */
    val hasDetails: Boolean
        get() = title != null || creator != null || subject != null || lastModifiedBy != null || created != null || modified != null

    companion object {
        /**
         * Matched against the element name with any prefix dropped, so dc:title and
         * cp:lastModifiedBy both count.
         */
        private val TRACKED = setOf("title", "creator", "subject", "lastModifiedBy", "created", "modified")
        /**
         * Reading stops and yields null once the entry passes 8 MiB (8,388,608 bytes), which
         * bounds memory for a highly compressed entry.
         */
        private const val maxEntrySize = 8 * 1024 * 1024

        /**
         * Any failure, including a byte array that is not a zip at all, becomes null instead of an
         * exception.
         */
        fun read(bytes: ByteArray): OoxmlMetadata? = try {
            readUnsafe(bytes)
        } catch (_: Exception) {
            null
        }

        private fun readUnsafe(bytes: ByteArray): OoxmlMetadata? {
            val xml = readZipEntry(bytes, "docProps/core.xml") ?: return null
            val values = LinkedHashMap<String, String>()
            val handler = object : DefaultHandler() {
                var current: String? = null
                var buffer = StringBuilder()

                private fun localName(qName: String): String = qName.substringAfterLast(':')

                override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
                    val local = localName(qName)
                    // Entering any other element clears current, so text from nested or sibling
                    // elements is not collected into a tracked field.
                    if (local in TRACKED) { current = local; buffer = StringBuilder() } else current = null
                }

                override fun characters(ch: CharArray, start: Int, length: Int) {
                    if (current != null) buffer.append(ch, start, length)
                }

                override fun endElement(uri: String?, localName: String?, qName: String) {
                    val local = localName(qName)
                    // Only the closing tag of the element being collected stores a value; a
                    // duplicate element overwrites the earlier one.
                    if (current == local) {
                        values[local] = buffer.toString().trim()
                        current = null
                    }
                }
            }
            return try {
                val factory = SAXParserFactory.newInstance().apply {
                    // Namespace awareness is off, so names come through qName with their prefixes
                    // and are split by hand.
                    isNamespaceAware = false
                    // Rejecting any DOCTYPE means no external entity or entity expansion is
                    // processed inside the part.
                    setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
                }
                factory.newSAXParser().parse(InputSource(ByteArrayInputStream(xml)), handler)
                OoxmlMetadata(
                    title = values["title"],
                    creator = values["creator"],
                    subject = values["subject"],
                    lastModifiedBy = values["lastModifiedBy"],
                    created = values["created"],
                    modified = values["modified"],
                )
            } catch (_: Exception) {
                null
            }
        }

        private fun readZipEntry(bytes: ByteArray, target: String): ByteArray? =
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var entry = zis.nextEntry
                while (entry != null) {
                    if (entry.name == target) {
                        val out = ByteArrayOutputStream()
                        val buf = ByteArray(8192)
                        var total = 0
                        while (true) {
                            val n = zis.read(buf)
                            if (n < 0) break
                            total += n
                            // The check runs before writing, so the buffer never holds more than
                            // the limit plus nothing from the chunk that crossed it.
                            if (total > maxEntrySize) return null
                            out.write(buf, 0, n)
                        }
                        return out.toByteArray()
                    }
                    entry = zis.nextEntry
                }
                // Null when the archive has no entry with exactly this name; the match is
                // case-sensitive.
                null
            }
    }
}
