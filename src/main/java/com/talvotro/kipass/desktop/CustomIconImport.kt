package com.talvotro.kipass.desktop

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipInputStream
import javax.imageio.ImageIO
import kotlin.io.use
import kotlin.math.max

/**
 * Converts an imported image — or every image inside a .zip — into PNG byte arrays,
 * downscaled to at most the requested size, using only ImageIO and java.util.zip.
 * SVG is not decoded, so it yields no icons.
 */
object CustomIconImport {

    private val rasterExts = setOf("png", "jpg", "jpeg", "gif", "bmp")

    // Zip-bomb guards: bound entry count, per-entry and total decoded size.
    private const val MAX_ZIP_ENTRIES = 4096
    private const val MAX_ENTRY_BYTES = 8388608
    private const val MAX_TOTAL_BYTES = 134217728L
    private val ZIP_MAGIC = byteArrayOf(0x50, 0x4B, 0x03, 0x04) // "PK\u0003\u0004"
    // Pixel-dimension guard for single-image decode (decompression-bomb protection).
    private const val MAX_DIMENSION = 8192

    private fun extOf(name: String) = name.substringAfterLast('.', "").lowercase()

    private fun isZip(name: String, bytes: ByteArray): Boolean {
        // The name wins first; otherwise the first four bytes must match the local-file-header
        // signature, so files under 4 bytes are never zips.
        if (name.endsWith(".zip", ignoreCase = true)) return true
        if (bytes.size >= 4) {
            for (i in ZIP_MAGIC.indices) if (bytes[i] != ZIP_MAGIC[i]) return false
            return true
        }
        return false
    }

    /** Downscale raw image bytes to a PNG no larger than [size] px on its longest side. */
    private fun toPng(bytes: ByteArray, size: Int): ByteArray? = runCatching {
        // Validate dimensions from the header BEFORE the full decode allocates a raster.
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { iis ->
            val readers = ImageIO.getImageReaders(iis)
            if (!readers.hasNext()) return null
            val reader = readers.next()
            try {
                reader.setInput(iis)
                // Only the first image's header is checked; returning here still runs the finally,
                // so the reader is always disposed.
                if (reader.getWidth(0) > MAX_DIMENSION || reader.getHeight(0) > MAX_DIMENSION) return null
            } finally {
                reader.dispose()
            }
        }
        // The header check above consumed its own stream, so decoding starts again from a fresh
        // one over the same bytes.
        val src = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        val w = src.width
        val h = src.height
        if (w <= 0 || h <= 0) return null
        // Scale only ever shrinks: a 200x100 image at size 64 gives scale 0.32 and 64x32, while a
        // 40x20 image stays 40x20.
        val scale = size.toDouble() / maxOf(w, h)
        // Truncation can reach zero on very thin images, for example 1000x1 at size 64, so each
        // side is clamped to at least 1.
        val tw = if (scale < 1.0) max(1, (w * scale).toInt()) else w
        val th = if (scale < 1.0) max(1, (h * scale).toInt()) else h
        val dst = BufferedImage(tw, th, BufferedImage.TYPE_INT_ARGB)
        val g = dst.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(src, 0, 0, tw, th, null)
        g.dispose()
        val out = ByteArrayOutputStream()
        ImageIO.write(dst, "png", out)
        out.toByteArray().takeIf { it.isNotEmpty() }
    }.getOrNull()

    /** All icon PNGs to import from [bytes]: the whole zip contents, or the single image. */
    fun icons(name: String, bytes: ByteArray, size: Int = 64): List<ByteArray> {
        // Zip detection comes before the extension check, so an archive with any name, even ending
        // in .svg, is unpacked.
        if (isZip(name, bytes)) return fromZip(bytes, size)
        if (extOf(name) == "svg") return emptyList() // no SVG decoder
        return listOfNotNull(toPng(bytes, size))
    }

    private fun fromZip(bytes: ByteArray, size: Int): List<ByteArray> {
        val out = ArrayList<ByteArray>()
        var entries = 0
        var totalBytes = 0L
        // Any failure mid-archive keeps the icons already converted; a corrupt zip yields a
        // partial or empty list, never an exception.
        runCatching {
            ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
                var entry = zin.nextEntry
                while (entry != null) {
                    // Counts every entry, directories and skipped names included, so a zip of 4096
                    // non-image entries ends the loop before any image.
                    if (entries++ >= MAX_ZIP_ENTRIES) break
                    val ext = extOf(entry.name)
                    if (!entry.isDirectory && ext in rasterExts) {
                        val data = readBounded(zin)
                        // An entry that would push the running total past MAX_TOTAL_BYTES is
                        // skipped, but later smaller entries can still fit.
                        if (data != null && totalBytes + data.size <= MAX_TOTAL_BYTES) {
                            totalBytes += data.size
                            toPng(data, size)?.let { out.add(it) }
                        }
                    }
                    zin.closeEntry(); entry = zin.nextEntry
                }
            }
        }
        return out
    }

    /**
     * Reads the current entry's bytes, stopping and returning null if the cumulative size exceeds
     * [MAX_ENTRY_BYTES]. Bounds the bytes actually read rather than trusting the entry's size metadata.
     */
    private fun readBounded(zin: ZipInputStream): ByteArray? {
        val buf = ByteArray(16384)
        val acc = ByteArrayOutputStream()
        while (true) {
            val n = zin.read(buf)
            if (n < 0) break
            // Checked before writing, so the buffer never grows past MAX_ENTRY_BYTES; a decoded
            // entry of exactly that size still passes.
            if (acc.size() + n > MAX_ENTRY_BYTES) return null
            acc.write(buf, 0, n)
        }
        return acc.toByteArray().takeIf { it.isNotEmpty() }
    }
}
