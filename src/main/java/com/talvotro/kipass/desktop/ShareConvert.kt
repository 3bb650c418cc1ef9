package com.talvotro.kipass.desktop

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.math.max
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.apache.pdfbox.rendering.PDFRenderer

/**
 * Converts a renderable PDF or image source into a share format (PDF / JPEG),
 * optionally watermarked, reusing the preview's watermark and re-encode paths
 * ([AttachmentPreview], [PdfWatermark]).
 */
object ShareConvert {

  /** The base (filename minus extension), falling back to "media" when blank. */
  fun baseName(name: String): String = name.substringBeforeLast('.', name).ifBlank { "media" }

  /**
   * Whitespace-only watermarks count as none, so no watermarking pass is run for them.
   */
  private fun cleanWatermark(w: String?): String? = w?.trim()?.takeIf { it.isNotEmpty() }

  /**
   * PDF source → PDF (optionally watermarked / copy-restricted / password
   * protected via [PdfWatermark.protected]).
   *
   * Returns null on failure.
   */
  fun pdfToPdf(
    bytes: ByteArray,
    watermark: String?,
    restrictCopying: Boolean,
    openPassword: String?,
  ): ByteArray? = runCatching {
    // If watermarking yields null, the unmarked source bytes are used instead.
    val marked = cleanWatermark(watermark)?.let { wm ->
      PDDocument.load(bytes).use { PdfWatermark.watermarked(it, wm) } ?: bytes
    } ?: bytes
    val pw = openPassword?.trim()?.takeIf { it.isNotEmpty() }
    // Without a copy restriction or password the document is returned as is, skipping a reload and
    // save.
    if (!restrictCopying && pw == null) marked
    else PDDocument.load(marked).use { PdfWatermark.protected(it, restrictCopying, pw) }
  }.getOrNull()

  /**
   * PDF source → JPEG of its first page (optionally watermarked), sized for
   * [maxSide] px on the long edge (at most 300 dpi). Returns null on failure.
   */
  fun pdfToJpeg(bytes: ByteArray, watermark: String?, maxSide: Int = 2400): ByteArray? = runCatching {
    val src = cleanWatermark(watermark)?.let { wm ->
      PDDocument.load(bytes).use { PdfWatermark.watermarked(it, wm) } ?: bytes
    } ?: bytes
    PDDocument.load(src).use { doc ->
      val mb = doc.getPage(0).mediaBox
      // Floor of one point keeps a zero-sized media box from dividing by zero.
      val longPts = max(mb.width, mb.height).coerceAtLeast(1f)
      // For a 612x792 pt page and maxSide 2400, dpi is 72*2400/792, about 218; small pages are
      // capped at 300.
      val dpi = (72f * maxSide / longPts).coerceIn(1f, 300f)
      val raster = PDFRenderer(doc).renderImageWithDPI(0, dpi)
      encodeJpeg(raster)
    }
  }.getOrNull()

  /**
   * Image → JPEG (optionally watermarked). Reuses the preview's
   * watermark + re-encode. Returns null on failure.
   */
  fun imageToJpeg(bytes: ByteArray, name: String, watermark: String?): ByteArray? = runCatching {
    val wm = cleanWatermark(watermark)
    // An unwatermarked JPEG is returned unchanged, avoiding a lossy re-encode.
    if (wm == null && AttachmentPreview.isJpeg(name)) return@runCatching bytes
    // The watermark step is given a PNG name so its output stays lossless before the single JPEG
    // encode.
    val src: ByteArray? = if (wm != null) AttachmentPreview.watermarkImage(bytes, "x.png", wm) else bytes
    src?.let { AttachmentPreview.reencodeImage(it, "jpeg", false, quality = 0.92f) }
  }.getOrNull()

  /**
   * Image → single-page PDF (optionally watermarked), fitted to A4 without
   * upscaling. Returns null on failure.
   */
  fun imageToPdf(bytes: ByteArray, name: String, watermark: String?): ByteArray? = runCatching {
    val wm = cleanWatermark(watermark)
    val src: ByteArray? = if (wm != null) AttachmentPreview.watermarkImage(bytes, "x.png", wm) else bytes
    // An unreadable image ends the conversion with null rather than an exception.
    val img = src?.let { ImageSafety.read(it) } ?: return@runCatching null

    val pages = PDRectangle.A4
    // Capped at 1 so small images are never upscaled.
    val scale0 = minOf(1f, minOf(pages.width / img.width, pages.height / img.height))
    // Allow landscape to fill too
    val scale = if (img.width > img.height) minOf(1f, minOf(pages.height / img.width, pages.width / img.height))
    else scale0
    // Floor of one point keeps tiny images from producing an empty page.
    val w = (img.width * scale).coerceAtLeast(1f)
    val h = (img.height * scale).coerceAtLeast(1f)

    PDDocument().use { doc ->
      val page = PDPage(PDRectangle(w, h))
      doc.addPage(page)
      val pdImage = LosslessFactory.createFromImage(doc, img)
      PDPageContentStream(doc, page).use { it.drawImage(pdImage, 0f, 0f, w, h) }
      val out = ByteArrayOutputStream()
      doc.save(out)
      out.toByteArray()
    }
  }.getOrNull()

  /** BufferedImage → JPEG bytes at the given quality, flattening onto white. */
  private fun encodeJpeg(img: BufferedImage, quality: Float = 0.92f): ByteArray {
    // JPEG has no alpha; drawing onto a white RGB canvas turns transparent areas white instead of
    // black.
    val flat = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
    val g = flat.createGraphics()
    g.color = java.awt.Color.WHITE
    g.fillRect(0, 0, img.width, img.height)
    g.drawImage(img, 0, 0, null)
    g.dispose()
    val writer = ImageIO.getImageWritersByFormatName("jpg").next()
    val out = ByteArrayOutputStream()
    MemoryCacheImageOutputStream(out).use { ios ->
      writer.output = ios
      val param = writer.defaultWriteParam.apply {
        compressionMode = ImageWriteParam.MODE_EXPLICIT
        compressionQuality = quality
      }
      writer.write(null, IIOImage(flat, null, null), param)
      // Disposed inside use so the writer is released before the stream closes.
      writer.dispose()
    }
    return out.toByteArray()
  }
}
