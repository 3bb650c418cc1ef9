package com.talvotro.kipass.desktop

import java.nio.BufferOverflowException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Pure-JVM JPEG EXIF reader/stripper, parsing the EXIF/TIFF layout directly from a raw
 * JPEG byte array.
 *
 * All TIFF offsets are relative to the start of the TIFF header (byte-order mark),
 * not the start of the file — see [read]/[rebuildWithoutGps] for how that header is
 * located/written. Every IFD walk here is bounds-checked against the buffer capacity
 * and guarded against offset cycles and excessive nesting, so a malformed file fails
 * safe (returns null/partial) instead of looping forever.
 */
object JpegExif {

    // --- EXIF/TIFF tag ids ------------------------------------------------------

    private const val TAG_MAKE = 0x010F
    private const val TAG_MODEL = 0x0110
    private const val TAG_DATETIME = 0x0132

    private const val TAG_EXIF_IFD = 0x8769
    private const val TAG_GPS_IFD = 0x8825
    private const val TAG_INTEROP_IFD = 0xA005
    private const val TAG_THUMBNAIL_OFFSET = 0x0201
    private const val TAG_THUMBNAIL_LENGTH = 0x0202

    private const val TAG_DATETIME_ORIGINAL = 0x9003
    private const val TAG_EXPOSURE_TIME = 0x829A
    private const val TAG_FNUMBER = 0x829D
    private const val TAG_ISO = 0x8827
    private const val TAG_FOCAL_LENGTH = 0x920A
    private const val TAG_LENS_MODEL = 0xA434

    private const val TAG_GPS_LAT_REF = 0x0001
    private const val TAG_GPS_LAT = 0x0002
    private const val TAG_GPS_LON_REF = 0x0003
    private const val TAG_GPS_LON = 0x0004
    private const val TAG_GPS_ALT_REF = 0x0005
    private const val TAG_GPS_ALT = 0x0006

    private const val EXIF_HEADER = "Exif\u0000\u0000"

    // Recursion limit for nested sub-IFDs and next-IFD chains.
    private const val MAX_IFD_DEPTH = 32

    /**
     * A TIFF rational value ([numerator]/[denominator]), unsigned 32-bit each.
     */
    data class Rational(val numerator: Long, val denominator: Long) {
        fun toDouble(): Double = if (denominator == 0L) 0.0 else numerator.toDouble() / denominator
    }

    /**
     * Parsed EXIF metadata. Every field is nullable/defaulted-empty rather than requiring
     * an all-or-nothing parse: an EXIF block can contain any subset of tags (or none at all).
     */
    data class Metadata(
        val cameraMake: String? = null,
        val cameraModel: String? = null,
        val lensModel: String? = null,
        val dateTaken: String? = null,
        val focalLengthMm: Double? = null,
        val aperture: Double? = null,
        val exposureTime: Rational? = null,
        val iso: Int? = null,
        val gpsLatitude: Double? = null,
        val gpsLongitude: Double? = null,
        val gpsAltitude: Double? = null,
    ) {
        val hasGps: Boolean get() = gpsLatitude != null && gpsLongitude != null
        val hasCameraInfo: Boolean get() = cameraMake != null || cameraModel != null || lensModel != null
        val hasExposureInfo: Boolean get() = focalLengthMm != null || aperture != null || exposureTime != null || iso != null
    }

    // --- Public API -------------------------------------------------------------

    /** Reads the standard tags from [jpeg]'s EXIF block, or null if there is none/it's malformed. */
    fun read(jpeg: ByteArray): Metadata? {
        val (_, tiffStart, tiffLen) = findExifSegment(jpeg) ?: return null
        if (tiffLen < 8 || tiffStart + tiffLen > jpeg.size) return null
        val byteOrder = readByteOrder(jpeg, tiffStart) ?: return null
        val buf = ByteBuffer.wrap(jpeg, tiffStart, tiffLen).slice().order(byteOrder)
        buf.position(4)
        val ifd0Offset = buf.int
        val ifd0 = readIfd(buf, ifd0Offset, visited = mutableSetOf()) ?: return null

        var cameraMake: String? = null
        var cameraModel: String? = null
        for (e in ifd0.entries) {
            when (e.tag) {
                TAG_MAKE -> cameraMake = asciiValue(buf, e)
                TAG_MODEL -> cameraModel = asciiValue(buf, e)
            }
        }

        var lensModel: String? = null
        var dateTaken: String? = null
        var focalLengthMm: Double? = null
        var aperture: Double? = null
        var exposureTime: Rational? = null
        var iso: Int? = null

        ifd0.subIfds[TAG_EXIF_IFD]?.let { exifIfd ->
            for (e in exifIfd.entries) {
                when (e.tag) {
                    TAG_DATETIME_ORIGINAL -> dateTaken = asciiValue(buf, e)
                    TAG_LENS_MODEL -> lensModel = asciiValue(buf, e)
                    TAG_FOCAL_LENGTH -> focalLengthMm = rationalValues(buf, e).firstOrNull()?.toDouble()
                    TAG_FNUMBER -> aperture = rationalValues(buf, e).firstOrNull()?.toDouble()
                    TAG_EXPOSURE_TIME -> exposureTime = rationalValues(buf, e).firstOrNull()
                    TAG_ISO -> iso = shortValue(buf, e)
                }
            }
        }
        // DateTimeOriginal is preferred; IFD0's plain DateTime is the fallback.
        if (dateTaken == null) {
            dateTaken = ifd0.stringTag(buf, TAG_DATETIME)
        }

        var gpsLatitude: Double? = null
        var gpsLongitude: Double? = null
        var gpsAltitude: Double? = null
        ifd0.subIfds[TAG_GPS_IFD]?.let { gpsIfd ->
            var latRef: String? = null
            var lonRef: String? = null
            var altRef: Int? = null
            var latDms: List<Rational>? = null
            var lonDms: List<Rational>? = null
            var altRational: Rational? = null
            for (e in gpsIfd.entries) {
                when (e.tag) {
                    TAG_GPS_LAT_REF -> latRef = asciiValue(buf, e)
                    TAG_GPS_LAT -> latDms = rationalValues(buf, e)
                    TAG_GPS_LON_REF -> lonRef = asciiValue(buf, e)
                    TAG_GPS_LON -> lonDms = rationalValues(buf, e)
                    TAG_GPS_ALT_REF -> altRef = e.inlineOrOffsetBytes[0].toInt() and 0xFF
                    TAG_GPS_ALT -> altRational = rationalValues(buf, e).firstOrNull()
                }
            }
            gpsLatitude = dms(latDms)
                ?.let { if (latRef == "S") -it else it }
            gpsLongitude = dms(lonDms)
                ?.let { if (lonRef == "W") -it else it }

            gpsAltitude = altRational?.let {
                val meters = it.toDouble()
                if (altRef == 1) -meters else meters
            }
        }

        return Metadata(
            cameraMake = cameraMake,
            cameraModel = cameraModel,
            lensModel = lensModel,
            dateTaken = dateTaken,
            focalLengthMm = focalLengthMm,
            aperture = aperture,
            exposureTime = exposureTime,
            iso = iso,
            gpsLatitude = gpsLatitude,
            gpsLongitude = gpsLongitude,
            gpsAltitude = gpsAltitude,
        )
    }

    /**
     * Strips only the GPS block (tags `0x8825` sub-IFD) from [jpeg]'s EXIF, leaving every
     * other tag untouched by rebuilding the EXIF/TIFF block without the GPS-pointer entry.
     * Returns null if the input has no parseable EXIF block, has no GPS block, or the
     * rebuilt block can't be written.
     */
    fun strippingGps(jpeg: ByteArray): ByteArray? {
        val (segStart, tiffStart, tiffLen) = findExifSegment(jpeg) ?: return null
        if (tiffLen < 8 || tiffStart + tiffLen > jpeg.size) return null
        val byteOrder = readByteOrder(jpeg, tiffStart) ?: return null
        val buf = ByteBuffer.wrap(jpeg, tiffStart, tiffLen).slice().order(byteOrder)
        buf.position(4)
        val ifd0Offset = buf.getInt(4)
        val ifd0 = readIfd(buf, ifd0Offset, visited = mutableSetOf()) ?: return null
        if (ifd0.subIfds[TAG_GPS_IFD] == null) return null

        val newTiff = rebuildWithoutGps(buf, ifd0, byteOrder) ?: return null
        return spliceExifSegment(jpeg, segStart, tiffStart, tiffLen, newTiff)
    }

    /**
     * Strips the ENTIRE EXIF APP1 segment (not just GPS) from a JPEG — the original bytes
     * are spliced around the removed segment, never re-encoded. Returns null if the input
     * has no EXIF segment.
     */
    fun strippingAll(jpeg: ByteArray): ByteArray? {
        val (segStart, tiffStart, tiffLen) = findExifSegment(jpeg) ?: return null
        if (tiffLen < 0 || tiffStart.toLong() + tiffLen > jpeg.size) return null
        val segEnd = tiffStart + tiffLen
        val out = ByteArray(jpeg.size - (segEnd - segStart))
        System.arraycopy(jpeg, 0, out, 0, segStart)
        System.arraycopy(jpeg, segEnd, out, segStart, jpeg.size - segEnd)
        return out
    }

    // --- JPEG segment discovery -------------------------------------------------

    /**
     * Returns the segment start (the 0xFF of the APP1 marker), the TIFF start (the first
     * byte after the 6-byte EXIF header — the "II"/"MM" byte-order mark), and the TIFF
     * length (everything between the TIFF start and the segment's end), or null if [jpeg]
     * has no EXIF APP1 segment before the start-of-scan marker.
     */
    private fun findExifSegment(jpeg: ByteArray): Triple<Int, Int, Int>? {
        if (jpeg.size < 4 || jpeg[0] != 0xFF.toByte() || jpeg[1] != 0xD8.toByte()) return null
        var pos = 2
        while (pos + 4 <= jpeg.size) {
            if (jpeg[pos] != 0xFF.toByte()) return null
            val marker = jpeg[pos + 1].toInt() and 0xFF
            when {
                marker == 0xDA -> return null // start of scan — no EXIF found before image data
                marker == 0xD8 || marker == 0xD9 -> pos += 2
                marker in 0xD0..0xD7 -> pos += 2 // standalone RST markers, no length
                marker == 0x01 -> pos += 2 // TEM, standalone, no length
                else -> {
                    if (pos + 4 > jpeg.size) return null
                    val segLen = ((jpeg[pos + 2].toInt() and 0xFF) shl 8) or (jpeg[pos + 3].toInt() and 0xFF)
                    val payloadStart = pos + 4
                    // The EXIF header is 6 bytes long.
                    if (marker == 0xE1 && payloadStart + 6 <= jpeg.size) {
                        val header = String(jpeg, payloadStart, 6, Charsets.US_ASCII)
                        if (header == EXIF_HEADER) {
                            val tiffStart = payloadStart + 6
                            val tiffLen = segLen - 2 - 6
                            return Triple(pos, tiffStart, tiffLen)
                        }
                    }
                    pos = payloadStart + segLen - 2
                }
            }
        }
        return null
    }

    // --- TIFF IFD parsing -------------------------------------------------------

    private class Entry(
        val tag: Int,
        val type: Int,
        val count: Long,
        /** The raw 4-byte value-or-offset field as it appears in the directory entry. */
        val inlineOrOffsetBytes: ByteArray,
    )

    private class Ifd(
        val entries: List<Entry>,
        val subIfds: MutableMap<Int, Ifd> = mutableMapOf(),
        var nextIfd: Ifd? = null,
    ) {
        fun entry(tag: Int): Entry? = entries.firstOrNull { it.tag == tag }
        fun stringTag(buf: ByteBuffer, tag: Int): String? = entry(tag)?.let { asciiValue(buf, it) }
    }

    private fun typeSize(type: Int): Int = when (type) {
        1, 2, 6, 7 -> 1 // BYTE, ASCII, SBYTE, UNDEFINED
        3, 8 -> 2 // SHORT, SSHORT
        4, 9, 11 -> 4 // LONG, SLONG, FLOAT
        5, 10, 12 -> 8 // RATIONAL, SRATIONAL, DOUBLE
        else -> 1
    }

    private fun readIfd(buf: ByteBuffer, offset: Int, visited: MutableSet<Int>, depth: Int = 0): Ifd? {
        if (depth > MAX_IFD_DEPTH) return null
        val remaining = buf.capacity()
        if (offset < 0 || offset.toLong() > remaining - 2) return null
        if (!visited.add(offset)) return null // offset-cycle guard
        buf.position(offset)
        val count = buf.short.toInt() and 0xFFFF
        val entries = ArrayList<Entry>(count)
        for (i in 0 until count) {
            val entryPos = offset.toLong() + 2 + i.toLong() * 12
            if (entryPos > remaining - 12) break
            buf.position(entryPos.toInt())
            val tag = buf.short.toInt() and 0xFFFF
            val type = buf.short.toInt() and 0xFFFF
            val cnt = buf.int.toLong() and 0xFFFFFFFFL
            val valueBytes = ByteArray(4)
            buf.position(entryPos.toInt() + 8)
            buf.get(valueBytes)
            entries.add(Entry(tag, type, cnt, valueBytes))
        }
        val nextOffsetPos = offset.toLong() + 2 + count.toLong() * 12
        val nextOffset = if (nextOffsetPos <= remaining - 4) {
            buf.position(nextOffsetPos.toInt())
            buf.int
        } else {
            0
        }

        val ifd = Ifd(entries)
        for (e in entries) {
            if (e.tag == TAG_EXIF_IFD || e.tag == TAG_GPS_IFD || e.tag == TAG_INTEROP_IFD) {
                val subOffset = java.nio.ByteBuffer.wrap(e.inlineOrOffsetBytes).order(buf.order()).int
                readIfd(buf, subOffset, visited, depth + 1)?.let { ifd.subIfds[e.tag] = it }
            }
        }
        if (nextOffset != 0) {
            ifd.nextIfd = readIfd(buf, nextOffset, visited, depth + 1)
        }
        return ifd
    }

    private fun entryValueBytes(buf: ByteBuffer, e: Entry): ByteArray {
        val size = typeSize(e.type).toLong() * e.count
        val remaining = buf.capacity().toLong()
        if (size < 0 || size > remaining) return ByteArray(0)
        val sizeInt = size.toInt()
        if (size <= 4) {
            // Value fits inline in the entry's own 4-byte field — use exactly `size`
            // bytes of it (BYTE/SHORT/ASCII values are frequently smaller).
            return e.inlineOrOffsetBytes.copyOf(sizeInt.coerceAtLeast(0))
        }
        val offset = java.nio.ByteBuffer.wrap(e.inlineOrOffsetBytes).order(buf.order()).int
        if (offset < 0 || offset.toLong() + size > remaining) return ByteArray(0)
        val out = ByteArray(sizeInt)
        buf.position(offset)
        buf.get(out)
        return out
    }

    private fun asciiValue(buf: ByteBuffer, e: Entry): String? {
        val bytes = entryValueBytes(buf, e)
        val nulIndex = bytes.indexOf(0)
        val trimmed = if (nulIndex >= 0) bytes.copyOfRange(0, nulIndex) else bytes
        val s = String(trimmed, Charsets.US_ASCII).trim()
        return s.ifEmpty { null }
    }

    private fun rationalValues(buf: ByteBuffer, e: Entry): List<Rational> {
        val bytes = entryValueBytes(buf, e)
        val bb = ByteBuffer.wrap(bytes).order(buf.order())
        val out = mutableListOf<Rational>()
        var i = 0
        while (i + 8 <= bytes.size) {
            val num = bb.getInt(i).toLong() and 0xFFFFFFFFL
            val den = bb.getInt(i + 4).toLong() and 0xFFFFFFFFL
            out.add(Rational(num, den))
            i += 8
        }
        return out
    }

    private fun shortValue(buf: ByteBuffer, e: Entry): Int? {
        if (e.count < 1) return null
        val bb = ByteBuffer.wrap(e.inlineOrOffsetBytes).order(buf.order())
        return when (e.type) {
            3 -> bb.getShort(0).toInt() and 0xFFFF
            4 -> bb.getInt(0)
            else -> null
        }
    }

    private fun readByteOrder(jpeg: ByteArray, tiffStart: Int): ByteOrder? = when {
        jpeg[tiffStart] == 'I'.code.toByte() && jpeg[tiffStart + 1] == 'I'.code.toByte() -> ByteOrder.LITTLE_ENDIAN
        jpeg[tiffStart] == 'M'.code.toByte() && jpeg[tiffStart + 1] == 'M'.code.toByte() -> ByteOrder.BIG_ENDIAN
        else -> null
    }

    private fun dms(v: List<Rational>?): Double? {
        if (v == null || v.size < 3) return null
        return v[0].toDouble() + v[1].toDouble() / 60.0 + v[2].toDouble() / 3600.0
    }

    // --- EXIF/TIFF rewriter (strip only the GPS block) ----------------------------

    /**
     * Rebuilds the TIFF block from scratch (IFD0 -> Exif and Interop sub-IFDs -> next-IFD chain, with
     * GPS omitted), writing a fresh TIFF header so the new block's internal offsets are
     * self-consistent. All non-GPS entries' value data, and the thumbnail, is copied byte-for-byte.
     */
    private fun rebuildWithoutGps(buf: ByteBuffer, ifd0: Ifd, byteOrder: ByteOrder): ByteArray? {
        return try {
            // A malformed IFD can make the rebuilt block outgrow the output buffer —
            // treat that as "no usable EXIF to rewrite".
            rebuildWithoutGpsUnsafe(buf, ifd0, byteOrder)
        } catch (_: BufferOverflowException) {
            null
        }
    }

    private fun rebuildWithoutGpsUnsafe(buf: ByteBuffer, ifd0: Ifd, byteOrder: ByteOrder): ByteArray {
        // out's capacity is only an upper bound; only [0, writePos) of it is returned.
        val out = ByteBuffer.allocate(buf.capacity() + 64).order(byteOrder)
        val headerOut = if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
            byteArrayOf('I'.code.toByte(), 'I'.code.toByte())
        } else {
            byteArrayOf('M'.code.toByte(), 'M'.code.toByte())
        }
        out.put(headerOut)
        out.putShort(2, 42.toShort())
        out.putInt(4, 8) // first IFD offset, relative to TIFF header start

        // Appending writer: IFD0's directory goes first, immediately after the 8-byte
        // TIFF header. Each IFD's directory is written with zeroed value fields, then the
        // out-of-line value data and child IFDs are appended after it and the value
        // fields patched with their offsets.
        var writePos = 8

        fun writeIfd(ifd: Ifd, dropTag: Int?): Int {
            val startPos = writePos
            val kept = ifd.entries.filter { it.tag != dropTag }
            out.position(writePos)
            out.putShort(kept.size.toShort())
            writePos += 2
            // Reserve all directory slots first; actual value bytes (if any) get appended
            // after the whole directory has been written, in the same order the entries
            // were reserved.
            val valueSlots = ArrayList<Pair<Int, Entry>>() // (position of this entry's 4-byte value field, entry)
            for (e in kept) {
                out.position(writePos)
                out.putShort(e.tag.toShort())
                out.putShort(e.type.toShort())
                out.putInt(e.count.toInt())
                val valueFieldPos = writePos + 8
                out.position(valueFieldPos)
                out.put(ByteArray(4)) // zero placeholder, patched below
                valueSlots.add(valueFieldPos to e)
                writePos += 12
            }
            // Reserve the "next IFD" pointer (0 = none), patched below if there is one.
            val nextPtrPos = writePos
            out.position(writePos)
            out.putInt(0)
            writePos += 4

            for ((valueFieldPos, slot) in valueSlots) {
                // The thumbnail offset's value is the thumbnail itself, as many bytes as the length entry
                // gives, so it moves with the block like any out-of-line value.
                val e = if (slot.tag != TAG_THUMBNAIL_OFFSET) slot else {
                    val length = ifd.entry(TAG_THUMBNAIL_LENGTH)?.let { shortValue(buf, it) } ?: 0
                    Entry(slot.tag, 7, length.toLong(), slot.inlineOrOffsetBytes)
                }
                val sizeL = typeSize(e.type).toLong() * e.count
                val size = if (sizeL in 0L..buf.capacity().toLong()) sizeL.toInt() else Int.MAX_VALUE
                if (e.tag == TAG_GPS_IFD) {
                    // GPS sub-IFD pointer: leave its 4-byte value field as the zero it
                    // was initialized to above.
                    continue
                }
                if (e.tag == TAG_EXIF_IFD || e.tag == TAG_INTEROP_IFD) {
                    val childOffset = ifd.subIfds[e.tag]?.let { writeIfd(it, dropTag = null) } ?: 0
                    out.putInt(valueFieldPos, childOffset)
                    continue
                }
                if (size <= 4) {
                    // Inline value: copy the original 4-byte field as-is.
                    val raw = e.inlineOrOffsetBytes
                    for (i in raw.indices) {
                        out.put(valueFieldPos + i, raw[i])
                    }
                    continue
                }
                val data = entryValueBytes(buf, e)
                val dataOffset = writePos
                out.position(writePos)
                out.put(data)
                writePos += data.size
                out.putInt(valueFieldPos, dataOffset)
            }
            // Write the next IFD in the chain, if any, and point this IFD at it.
            ifd.nextIfd?.let { next -> out.putInt(nextPtrPos, writeIfd(next, null)) }
            return startPos
        }

        // IFD0, with the GPS pointer entry dropped at directory-build time via dropTag.
        writeIfd(ifd0, dropTag = TAG_GPS_IFD)
        return out.array().copyOfRange(0, writePos)
    }

    /**
     * Re-splices a rebuilt TIFF block into the original JPEG, replacing the segment's old
     * TIFF block with [newTiff]'s contents and recomputing the segment's own 2-byte length
     * field to exactly cover the 6-byte EXIF header + [newTiff].
     */
    private fun spliceExifSegment(jpeg: ByteArray, segStart: Int, tiffStart: Int, tiffLen: Int, newTiff: ByteArray): ByteArray? {
        val newSegmentLen = 6 + newTiff.size + 2 // +2: the length field counts itself
        if (newSegmentLen > 0xFFFF) return null
        val out = ByteArray(jpeg.size - tiffLen + newTiff.size)
        System.arraycopy(jpeg, 0, out, 0, segStart)
        var pos = segStart
        out[pos++] = 0xFF.toByte()
        out[pos++] = 0xE1.toByte()
        out[pos++] = ((newSegmentLen ushr 8) and 0xFF).toByte()
        out[pos++] = (newSegmentLen and 0xFF).toByte()
        val headerBytes = EXIF_HEADER.toByteArray(Charsets.US_ASCII)
        System.arraycopy(headerBytes, 0, out, pos, 6)
        pos += 6
        System.arraycopy(newTiff, 0, out, pos, newTiff.size)
        pos += newTiff.size
        val tailStart = tiffStart + tiffLen
        System.arraycopy(jpeg, tailStart, out, pos, jpeg.size - tailStart)
        return out
    }
}
