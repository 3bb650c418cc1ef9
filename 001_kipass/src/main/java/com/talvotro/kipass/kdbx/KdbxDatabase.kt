package com.talvotro.kipass.kdbx

import java.io.ByteArrayOutputStream
import java.util.Base64
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import kotlin.math.min
import org.w3c.dom.Document
import org.w3c.dom.Element
import org.w3c.dom.Node

/** Returns the first direct child [Element] of [parent] whose tag name equals [name]. */
fun childElement(parent: Element, name: String): Element? {
    val kids = parent.childNodes
    for (i in 0 until kids.length) {
        val n = kids.item(i)
        if (n is Element && n.tagName == name) return n
    }
    return null
}

/**
 * Low byte comes first, so 0x0104 is written as 04 01.
 */
private fun le16(v: Int): ByteArray = byteArrayOf((v and 0xff).toByte(), ((v shr 8) and 0xff).toByte())

/**
 * Walks the XML tree, base64-decoding and processing (encrypt==false) or processing and base64-encoding
 * (encrypt==true) the text of every `<Value Protected="True">` element with the inner stream.
 * One stream instance processes the elements in document order; matched elements are not descended into.
 */
internal fun transformProtected(doc: Document, stream: InnerRandomStream, encrypt: Boolean) {
    fun visit(node: Node) {
        if (node is Element && node.tagName == "Value" &&
            node.getAttribute("Protected").equals("True", ignoreCase = true)) {
            val text = node.textContent
            // Empty values are skipped and do not advance the stream.
            if (text.isNotEmpty()) {
                // The single stream is stateful, so elements must be processed in the same
                // document order on read and on write.
                val out = if (encrypt) {
                    Base64.getEncoder().encodeToString(stream.process(text.toByteArray(Charsets.UTF_8)))
                } else {
                    // When decoding, the text is base64-decoded first, then processed, and the
                    // resulting bytes are read as UTF-8.
                    String(stream.process(Base64.getDecoder().decode(text)), Charsets.UTF_8)
                }
                node.textContent = out
            }
            return
        }
        val kids = node.childNodes
        for (i in 0 until kids.length) visit(kids.item(i))
    }
    visit(doc.documentElement)
}

private fun innerHeaderField(out: ByteArrayOutputStream, type: Int, data: ByteArray) {
    out.write(type); out.write(LE.u32(data.size.toLong())); out.write(data)
}

/** Inner header: a TLV region -- inner stream id, inner key, then attachments, then the 0-length END. */
internal fun innerHeaderBytes(streamId: Int, key: ByteArray, binaries: List<ByteArray>): ByteArray {
    val out = ByteArrayOutputStream()
    // The stream id is written as a 4-byte little-endian value.
    innerHeaderField(out, 1, LE.u32(streamId.toLong()))
    innerHeaderField(out, 2, key)
    // Every attachment gets a leading 0x01 flag byte, so its field length is the attachment size
    // plus one.
    for (b in binaries) innerHeaderField(out, 3, byteArrayOf(0x01) + b)   // leading flag byte 0x01
    innerHeaderField(out, 0, ByteArray(0))
    return out.toByteArray()
}

/** Serializes the XML document to UTF-8 bytes. */
internal fun xmlToBytes(doc: Document): ByteArray {
    val tf = TransformerFactory.newInstance().newTransformer()
    tf.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
    val bos = ByteArrayOutputStream()
    tf.transform(DOMSource(doc), StreamResult(bos))
    return bos.toByteArray()
}

private fun headerField(out: ByteArrayOutputStream, id: Int, data: ByteArray) {
    out.write(id); out.write(LE.u32(data.size.toLong())); out.write(data)
}

private fun kdfEntry(out: ByteArrayOutputStream, type: Int, key: String, value: ByteArray) {
    out.write(type)
    val k = key.toByteArray(Charsets.UTF_8)
    out.write(LE.u32(k.size.toLong())); out.write(k)
    out.write(LE.u32(value.size.toLong())); out.write(value)
}

/** KDBX 4 header: signature, version, then TLV header fields (cipher id, compression, master seed, enc IV,
 *  KDF parameters, public custom data). */
internal fun headerToBytes(h: Header): ByteArray {
    val out = ByteArrayOutputStream()
    // Both signature words are written little-endian.
    out.write(LE.u32(0x9AA2D903L)); out.write(LE.u32(0xB54BFB67L))        // file signature
    out.write(le16(h.versionMinor)); out.write(le16(h.versionMajor))
    headerField(out, 2, h.cipherUUID())
    // The compression flag is always written as 1, whatever the header holds.
    headerField(out, 3, LE.u32(1))                                          // compression flags
    headerField(out, 4, h.masterSeed)
    headerField(out, 7, h.encryptionIV)
    // KDF parameters as a KDBX 4 VariantDictionary
    headerField(out, 11, kdfVdBytes(h.kdfParameters!!))
    // The field is omitted when the custom data is null or empty.
    h.publicCustomData?.let { if (!it.isEmpty()) headerField(out, 12, it.serialize()) }
    headerField(out, 0, byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A))   // 0x00 end field: len 4 + CR LF CR LF
    return out.toByteArray()
}

/** Serializes a KDF-parameters VariantDictionary (version 0x0100) from its $UUID + S, followed by the
 *  AES-KDF (R) entry when the UUID is AES-KDF and the Argon2 (P/M/I/V) entries otherwise. */
private fun kdfVdBytes(p: VariantDictionary): ByteArray {
    val out = ByteArrayOutputStream()
    // The bytes 00 01 read little-endian as version 0x0100.
    out.write(byteArrayOf(0x00, 0x01))                                   // VD version 0x0100
    val uuid = p.bytes("\$UUID")!!
    kdfEntry(out, 0x42, "\$UUID", uuid)                                  // bytes
    kdfEntry(out, 0x42, "S", p.bytes("S")!!)
    val aes = byteArrayOf(0xC9.toByte(), 0xD9.toByte(), 0xF3.toByte(), 0x9A.toByte(), 0x62, 0x8A.toByte(), 0x44, 0x60, 0xBF.toByte(), 0x74, 0x0D, 0x08, 0xC1.toByte(), 0x8A.toByte(), 0x4F, 0xEA.toByte())
    if (uuid.contentEquals(aes)) {
        // The round count defaults to 60000 when it is absent.
        kdfEntry(out, 0x05, "R", LE.u64(p.uint64("R") ?: 60_000L))
    } else {
        // Missing Argon2 values fall back to P=2, M=64 MiB, I=10 and V=0x13.
        kdfEntry(out, 0x04, "P", LE.u32(p.uint32("P") ?: 2L))
        kdfEntry(out, 0x05, "M", LE.u64(p.uint64("M") ?: 64L * 1024 * 1024))
        kdfEntry(out, 0x05, "I", LE.u64(p.uint64("I") ?: 10L))
        kdfEntry(out, 0x04, "V", LE.u32(p.uint32("V") ?: 0x13L))
    }
    // A single zero type byte ends the dictionary.
    out.write(0x00)                                                      // end of VariantDictionary
    return out.toByteArray()
}

/**
 * Frames the KDBX 4 block stream: HMAC-SHA256(32) + size(4 LE) + data chunks of 1 MiB,
 * terminated by a zero-size block. MAC key per block = SHA-512(blockIndex(u64 LE) + hmacBaseKey).
 */
internal fun writeHmacBlocks(payload: ByteArray, hmacBaseKey: ByteArray): ByteArray {
    val out = ByteArrayOutputStream()
    val blockSize = 1024 * 1024
    var blockIndex = 0L
    var offset = 0
    while (offset < payload.size) {
        // For example, a 2.5 MiB payload gives blocks of 1 MiB, 1 MiB and 0.5 MiB at indices 0 to
        // 2, and the terminator takes index 3.
        val len = min(blockSize, payload.size - offset)
        val block = payload.copyOfRange(offset, offset + len)
        // Each block's MAC key mixes in its index, so blocks cannot be reordered without the MAC
        // check failing. With an empty payload the loop is skipped and only the terminator at
        // index 0 is written.
        val blockKey = Crypto.sha512(LE.u64(blockIndex), hmacBaseKey)
        val mac = Crypto.hmacSha256(blockKey, LE.u64(blockIndex) + LE.u32(len.toLong()) + block)
        out.write(mac); out.write(LE.u32(len.toLong())); out.write(block)
        blockIndex++; offset += len
    }
    // terminator: zero-length block
    val blockKey = Crypto.sha512(LE.u64(blockIndex), hmacBaseKey)
    out.write(Crypto.hmacSha256(blockKey, LE.u64(blockIndex) + LE.u32(0)))
    out.write(LE.u32(0))
    return out.toByteArray()
}
