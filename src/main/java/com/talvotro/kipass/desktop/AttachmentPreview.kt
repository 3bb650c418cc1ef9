package com.talvotro.kipass.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.Shape
import java.awt.Transparency
import java.awt.color.ColorSpace
import java.awt.font.TextLayout
import java.awt.geom.AffineTransform
import java.awt.image.BufferedImage
import java.awt.image.ComponentColorModel
import java.awt.image.DataBuffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.TimeUnit
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer

/** Preview helpers for attachments: file-type checks, PDF rendering to Compose images,
 * and image decoding and re-encoding. */
internal object AttachmentPreview {

    /**
     * A name with no dot gives an empty extension, which matches none of the sets below.
     */
    private fun ext(name: String) = name.substringAfterLast('.', "").lowercase()

    fun isPdf(name: String) = ext(name) == "pdf"
    fun isImage(name: String) = ext(name) in setOf("png", "jpg", "jpeg", "gif", "bmp", "tiff", "tif", "webp")
    fun isText(name: String) = ext(name) in setOf("txt", "log", "md", "csv", "json", "xml", "ini", "cfg", "conf")
    fun isPreviewable(name: String) = isPdf(name) || isImage(name) || isText(name)

    /** HEIC/HEIF can be converted on macOS via the `sips` tool, but not on Windows/Linux. */
    fun isHeic(name: String) = ext(name) in setOf("heic", "heif")

    fun isMac(): Boolean =
        (System.getProperty("os.name") ?: "").lowercase().contains("mac")

    /**
     * Converts HEIC/HEIF bytes to [format] ("png", otherwise "jpeg") using macOS
     * `sips`. Returns null when conversion isn't possible here (not macOS) or fails.
     */
    fun convertHeic(bytes: ByteArray, format: String): ByteArray? {
        if (!isMac()) return null
        // Any format other than "png" gives JPEG output.
        val outExt = if (format == "png") "png" else "jpeg"
        val inFile = File.createTempFile("kipass-heic-", ".heic")
        val outFile = File.createTempFile("kipass-heic-", ".$outExt")
        return try {
            inFile.writeBytes(bytes)
            val p = ProcessBuilder(
                "sips", "-s", "format", outExt,
                inFile.absolutePath, "--out", outFile.absolutePath
            ).redirectErrorStream(true).start()
            // If the process times out, it is left running; exitValue is not reached because the
            // && short-circuits. The result is treated as failure.
            val ok = p.waitFor(15, TimeUnit.SECONDS) && p.exitValue() == 0
            // An empty output file counts as failure even when sips exits with 0.
            if (ok && outFile.exists() && outFile.length() > 0) outFile.readBytes() else null
        } catch (_: Exception) {
            null
        } finally {
            // Both temp files are deleted on every path, including success, because the bytes have
            // already been read into memory.
            inFile.delete(); outFile.delete()
        }
    }

    /** Renders a PDF byte array to one Compose bitmap per page (capped at [maxPages]). */
    fun renderPdf(bytes: ByteArray, dpi: Float = 120f, maxPages: Int = 60): List<ImageBitmap> {
        val out = mutableListOf<ImageBitmap>()
        // A failure partway through keeps the pages already rendered, because out is filled before
        // the exception is swallowed.
        runCatching {
            PDDocument.load(bytes).use { doc ->
                val renderer = PDFRenderer(doc)
                // Rendering stops at maxPages, so a long PDF yields only its first pages.
                val pages = minOf(doc.numberOfPages, maxPages)
                for (i in 0 until pages) {
                    val img = renderer.renderImageWithDPI(i, dpi)
                    out += img.toComposeImageBitmap()
                }
            }
        }
        return out
    }

    /** Page count of a PDF, or 0 if it can't be read. */
    fun pdfPageCount(bytes: ByteArray): Int =
        runCatching { PDDocument.load(bytes).use { it.numberOfPages } }.getOrDefault(0)

    /** A small bitmap of an image or of a PDF's first page for the media list, or null for other files. */
    fun thumbnail(name: String, bytes: ByteArray, size: Int = 96): ImageBitmap? = when {
        isImage(name) -> ImageSafety.read(bytes)?.let { resizeImage(it, size).toComposeImageBitmap() }
        isPdf(name) -> renderPdf(bytes, 24f, 1).firstOrNull()
        else -> null
    }

    /** Decodes image bytes into a Compose bitmap, or null if unsupported. */
    fun decodeImage(bytes: ByteArray): ImageBitmap? =
        ImageSafety.read(bytes)?.toComposeImageBitmap()

    /** True for TIFF files. */
    fun isTiff(name: String) = ext(name) in setOf("tiff", "tif")

    /** True for JPEG, which can't store an alpha channel. */
    fun isJpeg(name: String) = ext(name) in setOf("jpg", "jpeg")

    /** True for Office "Open XML" files (docx/xlsx/pptx). */
    fun isOoxml(name: String) = ext(name) in setOf("docx", "xlsx", "pptx")

    /** True if [bytes] decode to a bitmap whose color model carries an alpha channel. */
    fun hasAlpha(bytes: ByteArray): Boolean =
        ImageSafety.read(bytes)?.colorModel?.hasAlpha() == true

    /**
     * Draws [text] diagonally across the image in [bytes] and re-encodes it in [name]'s
     * own format (PNG when ImageIO has no writer for it). Re-encoding through ImageIO
     * does not carry over the original metadata. Returns [bytes] unchanged when [text]
     * is blank, and null when the image can't be decoded or encoded.
     */
    fun watermarkImage(bytes: ByteArray, name: String, text: String): ByteArray? =
        runCatching {
            val trimmed = text.trim()
            // No watermark requested: return the original bytes untouched.
            if (trimmed.isEmpty()) return bytes
            val src = ImageSafety.read(bytes) ?: return null
            // Drawing into ARGB gives the watermark a surface that can hold its translucent
            // colours whatever the source type is.
            val img = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_ARGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.drawImage(src, 0, 0, null)

            // The font size is 14% of the shorter side, with a floor of 12pt. A 1000×600 image
            // gets 84pt.
            val fontSize = (minOf(src.width, src.height) * 0.14f).coerceAtLeast(12f)
            g.font = Font(Font.SANS_SERIF, Font.BOLD, fontSize.toInt())
            val fm = g.fontMetrics
            val textWidth = fm.stringWidth(trimmed)
            // Draw the text once, centred and rotated 45° about the image centre.
            g.translate(src.width / 2.0, src.height / 2.0)
            g.rotate(-Math.PI / 4)
            // The outline is shifted left by half the text width and down by half the ascent, so
            // the text sits roughly centred on the rotated origin.
            val shape: Shape = TextLayout(trimmed, g.font, g.fontRenderContext)
                .getOutline(AffineTransform.getTranslateInstance(
                    -textWidth / 2.0, fm.ascent / 2.0))
            // Drawing the dark stroke before the light fill lets the fill cover the inner half of
            // the stroke, leaving a dark outline around light text.
            g.color = Color(0, 0, 0, 140)
            g.stroke = BasicStroke(3f)
            g.draw(shape)
            g.color = Color(255, 255, 255, 160)
            g.fill(shape)
            g.dispose()

            // Re-save in the selected file's own format; JPEG gets a white background
            // since it can't store alpha.
            val src0 = ext(name)
            // ImageIO writer lookup uses "jpeg" here, while the JPEG branch below writes with
            // "jpg". Both names are registered for the same writer.
            val targetExt = if (src0 == "jpg") "jpeg" else src0
            // Formats without an ImageIO writer, such as webp on a stock JDK, fall back to PNG, so
            // the result may not match the file extension.
            val format = if (ImageIO.getImageWritersByFormatName(targetExt).hasNext()) targetExt else "png"
            ByteArrayOutputStream().also { os ->
                if (format == "jpeg") {
                    val rgb = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
                    val rg = rgb.createGraphics()
                    rg.color = Color.WHITE; rg.fillRect(0, 0, img.width, img.height)
                    rg.drawImage(img, 0, 0, null); rg.dispose()
                    ImageIO.write(rgb, "jpg", os)
                } else {
                    if (!ImageIO.write(img, format, os)) return null
                }
            }.toByteArray()
        }.getOrNull()

    /**
     * Re-encodes [bytes] as JPEG at [quality] when [format] is "jpeg", otherwise as PNG
     * re-sampled to [bitsPerChannel]-bit channels, dropping the alpha channel when
     * [includeAlpha] is false or the source has none. A [maxDimension] scales the image down to fit
     * that many pixels on its longer side first.
     *
     * Returns null if the bytes can't be decoded or encoded.
     */
    fun reencodeImage(
        bytes: ByteArray,
        format: String,
        includeAlpha: Boolean = true,
        bitsPerChannel: Int = 8,
        quality: Float = 0.9f,
        maxDimension: Int? = null,
    ): ByteArray? = runCatching {
        val src = ImageSafety.read(bytes)
            ?.let { if (maxDimension != null) resizeImage(it, maxDimension) else it }
            ?: return null
        val out = ByteArrayOutputStream()
        if (format == "jpeg") {
            val rgb = BufferedImage(src.width, src.height, BufferedImage.TYPE_INT_RGB)
            val g = rgb.createGraphics()
            g.color = Color.WHITE; g.fillRect(0, 0, src.width, src.height)
            g.drawImage(src, 0, 0, null); g.dispose()
            // next() throws when no JPEG writer exists. runCatching turns that into a null result.
            val writer = ImageIO.getImageWritersByFormatName("jpg").next()
            val ios = MemoryCacheImageOutputStream(out)
            writer.output = ios
            val param = writer.defaultWriteParam
            param.compressionMode = ImageWriteParam.MODE_EXPLICIT
            // The quality is clamped into 0.05–1 before it reaches the writer, so out-of-range
            // input from callers is tolerated.
            param.compressionQuality = quality.coerceIn(0.05f, 1f)
            writer.write(null, IIOImage(rgb, null, null), param)
            // The writer and stream are only released on success. If an exception is thrown,
            // runCatching returns null without reaching these calls.
            writer.dispose(); ios.close()
        } else {
            // Asking for alpha on a source that has none still gives an opaque result.
            val keepAlpha = includeAlpha && src.colorModel.hasAlpha()
            val dst = renderAtDepth(src, bitsPerChannel, keepAlpha)
            ImageIO.write(dst, "png", out)
        }
        out.toByteArray()
    }.getOrNull()

    /**
     * Draws [src] into a fresh image with 16-bit channels when [bitsPerChannel] is 16
     * (8-bit ARGB/RGB otherwise), which carries an alpha channel only when [hasAlpha].
     * Opaque results are drawn over a white background.
     */
    private fun renderAtDepth(src: BufferedImage, bitsPerChannel: Int, hasAlpha: Boolean): BufferedImage {
        // Any bitsPerChannel other than 16, including 8 or invalid values, falls through to 8-bit
        // INT_ARGB/INT_RGB.
        val dst: BufferedImage = if (bitsPerChannel == 16) {
            val cs = ColorSpace.getInstance(ColorSpace.CS_sRGB)
            val cm = ComponentColorModel(
                cs, hasAlpha, false,
                if (hasAlpha) Transparency.TRANSLUCENT else Transparency.OPAQUE,
                DataBuffer.TYPE_USHORT
            )
            val raster = cm.createCompatibleWritableRaster(src.width, src.height)
            BufferedImage(cm, raster, false, null)
        } else {
            val type = if (hasAlpha) BufferedImage.TYPE_INT_ARGB else BufferedImage.TYPE_INT_RGB
            BufferedImage(src.width, src.height, type)
        }
        val g = dst.createGraphics()
        // For opaque targets, white is painted first so that any translucent source pixels blend
        // onto white rather than black.
        if (!hasAlpha) { g.color = Color.WHITE; g.fillRect(0, 0, src.width, src.height) }
        g.drawImage(src, 0, 0, null)
        g.dispose()
        return dst
    }

    /**
     * Makes an image look as if cleanly scanned: applies a per-channel auto-contrast
     * (1st–99th percentile histogram stretch) and re-encodes as JPEG when [name] is a
     * JPEG, PNG otherwise. Returns [bytes] unchanged for empty or fully transparent
     * images, and null on failure.
     */
    fun scanCleanImage(bytes: ByteArray, name: String): ByteArray? = runCatching {
        val srcImg = ImageSafety.read(bytes) ?: return null
        val w = srcImg.width; val h = srcImg.height
        // A zero-sized image has no pixels to stretch, so the original bytes are returned.
        if (w == 0 || h == 0) return bytes
        // Flatten onto a working ARGB frame so alpha pixels are inspectable.
        val frame = BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB)
        val fg = frame.createGraphics()
        fg.drawImage(srcImg, 0, 0, null); fg.dispose()

        val px = frame.getRGB(0, 0, w, h, null, 0, w)
        // Per-channel histogram over non-transparent pixels; ignore fully transparent ones.
        val rh = IntArray(256); val gh = IntArray(256); val bh = IntArray(256)
        var count = 0
        for (argb in px) {
            // Only fully transparent pixels are skipped, so partly transparent ones still count
            // toward the histogram at their full colour values.
            if ((argb ushr 24) and 0xFF == 0) continue
            rh[(argb shr 16) and 0xFF]++; gh[(argb shr 8) and 0xFF]++; bh[argb and 0xFF]++
            count++
        }
        // Every pixel is fully transparent, so there is nothing to measure and the input comes
        // back as it was.
        if (count == 0) return bytes
        fun percentile(hist: IntArray, p: Double): Int {
            // Percentile is the first value whose running count reaches count*p, truncated. With
            // 1000 counted pixels, p=0.01 gives target 10 and p=0.99 gives 990. When the target
            // truncates to 0, value 0 is returned at once.
            val target = (count * p).toInt(); var run = 0
            for (v in 0..255) { run += hist[v]; if (run >= target) return v }
            return 255
        }
        // Raising hi to at least lo+1 keeps the divisor in stretch positive. A flat channel such
        // as all-128 gives lo=128 and hi=129, so values map to 0 or 255 rather than dividing by
        // zero.
        val rLo = percentile(rh, 0.01); val rHi = percentile(rh, 0.99).coerceAtLeast(rLo + 1)
        val gLo = percentile(gh, 0.01); val gHi = percentile(gh, 0.99).coerceAtLeast(gLo + 1)
        val bLo = percentile(bh, 0.01); val bHi = percentile(bh, 0.99).coerceAtLeast(bLo + 1)
        fun stretch(v: Int, lo: Int, hi: Int): Int {
            if (v <= lo) return 0
            if (v >= hi) return 255
            // Example: lo=20, hi=230 and v=125 give 105/210*255 = 127.5, which rounds to 128.
            return ((v - lo).toDouble() / (hi - lo) * 255).let { Math.round(it).toInt().coerceIn(0, 255) }
        }
        for (i in px.indices) {
            val argb = px[i]
            val a = (argb ushr 24) and 0xFF
            // Fully transparent pixels are left as they are, and alpha is carried through
            // unchanged for the rest.
            if (a == 0) continue
            val r = stretch((argb shr 16) and 0xFF, rLo, rHi)
            val gCh = stretch((argb shr 8) and 0xFF, gLo, gHi)
            val b = stretch(argb and 0xFF, bLo, bHi)
            px[i] = (a shl 24) or (r shl 16) or (gCh shl 8) or b
        }
        frame.setRGB(0, 0, w, h, px, 0, w)

        val e = ext(name)
        ByteArrayOutputStream().also { os ->
            if (e == "jpg" || e == "jpeg") {
                val rgb = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
                val rg = rgb.createGraphics()
                rg.color = Color.WHITE; rg.fillRect(0, 0, w, h); rg.drawImage(frame, 0, 0, null); rg.dispose()
                ImageIO.write(rgb, "jpg", os)
            } else {
                ImageIO.write(frame, "png", os)
            }
        }.toByteArray()
    }.getOrNull()
}
