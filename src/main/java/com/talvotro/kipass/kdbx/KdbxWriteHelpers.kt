package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Get the first child element with the given tag name, or null. */
internal fun childElement(parent: Element, name: String): Element? {
    val kids = parent.childNodes
    for (i in 0 until kids.length) {
        val n = kids.item(i)
        if (n is Element && n.tagName == name) return n
    }
    return null
}

@JvmName("childElementOf")
internal fun Element.childElement(name: String): Element? = childElement(this, name)

/** 16-bit little-endian bytes (KDBX header minor/major version). */
private fun le16(v: Int): ByteArray = byteArrayOf(
    (v and 0xFF).toByte(),
    ((v shr 8) and 0xFF).toByte(),
)

/**
 * Walk the decrypted XML and transform every `<Value Protected="True">` element's
 * text in place. When [encrypt] is false (decrypt on load) the text is
 * base64-decoded then processed by [stream] and stored as plaintext; when true
 * (re-encrypt on save) the plaintext is processed by [stream] then base64-encoded
 * into the element text.
 */
internal fun transformProtected(doc: Document, stream: InnerRandomStream, encrypt: Boolean) {
    fun walk(node: Node) {
        if (node is Element && node.tagName == "Value" &&
            node.getAttribute("Protected").equals("true", ignoreCase = true)
        ) {
            val text = node.textContent
            // Empty values are skipped without touching the stream, which keeps the keystream
            // position in step with non-empty values only.
            if (text.isNotEmpty()) {
                // Values must be processed in document order on both load and save, because the
                // inner stream's keystream position advances with every call.
                node.textContent = if (encrypt) {
                    java.util.Base64.getEncoder()
                        .encodeToString(stream.process(text.toByteArray(Charsets.UTF_8)))
                } else {
                    val raw = java.util.Base64.getDecoder().decode(text)
                    String(stream.process(raw), Charsets.UTF_8)
                }
            }
            // The walk does not descend into a protected value, so its text is transformed exactly
            // once.
            return
        }
        val kids = node.childNodes
        for (i in 0 until kids.length) walk(kids.item(i))
    }
    walk(doc.documentElement)
}

/** Inner-header field types. */
private const val INNER_END = 0x00
private const val INNER_RANDOM_STREAM_ID = 0x01
private const val INNER_RANDOM_STREAM_KEY = 0x02
private const val INNER_BINARY = 0x03

/** Serialise the KDBX4 inner header to bytes (field 0/end at the end). */
internal fun innerHeaderBytes(
    streamId: Int,
    key: ByteArray,
    binaries: List<ByteArray>,
): ByteArray {
    val out = ByteArrayOutputStream()
    fun field(t: Int, d: ByteArray) {
        out.write(t)
        out.write(LE.u32(d.size.toLong()))
        out.write(d)
    }
    field(INNER_RANDOM_STREAM_ID, LE.u32(streamId.toLong()))
    field(INNER_RANDOM_STREAM_KEY, key)
    // Each binary is prefixed with a flags byte; 0x01 marks it as protected in memory.
    for (b in binaries) field(INNER_BINARY, byteArrayOf(0x01) + b)
    // The end field carries zero data bytes but still writes its type and a four-byte length of 0.
    field(INNER_END, ByteArray(0))
    return out.toByteArray()
}

/** Serialise a [Document] to XML bytes (UTF-8). */
internal fun xmlToBytes(doc: Document): ByteArray {
    val tf = TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
    val bos = ByteArrayOutputStream()
    tf.transform(DOMSource(doc), StreamResult(bos))
    return bos.toByteArray()
}

/** The outer KDBX header (signature + version + fields + terminator) as bytes. */
internal fun headerToBytes(h: Header): ByteArray {
    val out = ByteArrayOutputStream()
    // These two fixed 32-bit values form the KDBX file signature; a reader rejects the file if
    // they differ, so they must be written first and unchanged.
    out.write(LE.u32(2594363651L))
    out.write(LE.u32(3041655655L))
    out.write(le16(h.versionMinor))
    out.write(le16(h.versionMajor))
    fun field(id: Int, d: ByteArray) {
        out.write(id)
        out.write(LE.u32(d.size.toLong()))
        out.write(d)
    }
    field(2, h.cipherUUID())
    // Compression = GZip (1).
    field(3, LE.u32(1L))
    field(4, h.masterSeed)
    field(7, h.encryptionIV)
    field(11, kdfVdBytes(h.kdfParameters!!))
    h.publicCustomData?.let { if (!it.isEmpty) field(12, it.serialize()) }
    // The end-of-header field carries CR LF CR LF as its data.
    field(0, byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A))
    return out.toByteArray()
}

/** Serialise a KDF VariantDictionary (round-trips $UUID and S). */
private fun kdfVdBytes(p: VariantDictionary): ByteArray {
    val out = ByteArrayOutputStream()
    // VariantDictionary format version 0x0100, written little-endian.
    out.write(byteArrayOf(0x00, 0x01))
    fun entry(type: Int, nameStr: String, value: ByteArray) {
        out.write(type)
        val name = nameStr.toByteArray(Charsets.UTF_8)
        out.write(LE.u32(name.size.toLong()))
        out.write(name)
        out.write(LE.u32(value.size.toLong()))
        out.write(value)
    }
    val uuid = p.bytes("\$UUID")!!
    entry(0x42, "\$UUID", uuid)
    entry(0x42, "S", p.bytes("S")!!)
    // AES-KDF UUID
    if (uuid.contentEquals(
            byteArrayOf(
                0xC9.toByte(), 0xD9.toByte(), 0xF3.toByte(), 0x9A.toByte(),
                0x62, 0x8A.toByte(), 0x44, 0x60,
                0xBF.toByte(), 0x74, 0x0D, 0x08,
                0xC1.toByte(), 0x8A.toByte(), 0x4F, 0xEA.toByte(),
            )
        )
    ) {
        // Only AES-KDF writes a round count; any other KDF writes the Argon2 parameters, using the
        // listed defaults where the dictionary lacks a key.
        entry(0x05, "R", LE.u64(p.uint64("R") ?: 60000L))
    } else {
        entry(0x04, "P", LE.u32(p.uint32("P") ?: 2L))
        entry(0x05, "M", LE.u64(p.uint64("M") ?: 67108864L))
        entry(0x05, "I", LE.u64(p.uint64("I") ?: 10L))
        entry(0x04, "V", LE.u32(p.uint32("V") ?: 19L))
    }
    // A zero type byte terminates the dictionary.
    out.write(0x00)
    return out.toByteArray()
}

/** Split [payload] into KDBX4 HMAC blocks authenticated under [hmacBaseKey]. */
internal fun writeHmacBlocks(payload: ByteArray, hmacBaseKey: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    val blockSize = 1 shl 20
    var index = 0L
    var off = 0
    while (off < payload.size) {
        // Blocks are at most 1 MiB; a 2.5 MiB payload gives blocks of 1 MiB, 1 MiB and 0.5 MiB
        // with indices 0, 1 and 2, then the terminator at index 3.
        val len = minOf(blockSize, payload.size - off)
        val block = payload.copyOfRange(off, off + len)
        // Each block gets its own key, SHA-512 of the block index and the base key, so swapping or
        // reordering blocks breaks authentication.
        val blockKey = Crypto.sha512(LE.u64(index), hmacBaseKey)
        out.write(
            Crypto.hmacSha256(
                blockKey,
                LE.u64(index) + LE.u32(len.toLong()) + block
            )
        )
        out.write(LE.u32(len.toLong()))
        out.write(block)
        index++
        off += len
    }
    // Terminator block (zero-length) under the next index.
    val finalKey = Crypto.sha512(LE.u64(index), hmacBaseKey)
    out.write(Crypto.hmacSha256(finalKey, LE.u64(index) + LE.u32(0L)))
    out.write(LE.u32(0L))
    return out.toByteArray()
}
