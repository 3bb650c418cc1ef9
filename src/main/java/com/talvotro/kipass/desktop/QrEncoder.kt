package com.talvotro.kipass.desktop

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.google.zxing.qrcode.encoder.Encoder
import java.awt.image.BufferedImage

/**
 * Renders a QR image for display and can produce a PNG byte array for exports.
 * Backed by ZXing.
 *
 * [size] is the side length in pixels of the resulting square.
 */
object QrEncoder {

    /**
     * Encode [text] into an [ImageBitmap] sized [size]×[size], using ZXing.
     * Returns null if encoding fails (e.g. text too long for a single QR code at
     * our error-correction level).
     */
    fun encode(text: String, size: Int = 512, foreground: Int = 0xFF000000.toInt()): ImageBitmap? = runCatching {
        // Level M recovers about 15% damaged modules; a margin of one module keeps the image small
        // while still giving scanners a quiet border.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        // The writer scales modules to fill size×size, so the matrix is indexed per pixel, not per
        // module.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) {
            for (x in 0 until size) {
                // Unset pixels are opaque white so the code stays readable on any background.
                img.setRGB(x, y, if (matrix[x, y]) foreground else 0xFFFFFFFF.toInt())
            }
        }
        // Any failure above, including text too long for one QR code, is caught by runCatching and
        // returns null.
        img.toComposeImageBitmap()
    }.getOrNull()

    /** Render [text] to a PNG byte array suitable for export. */
    fun pngBytes(text: String, size: Int = 320, foreground: Int = 0xFF000000.toInt()): ByteArray? = runCatching {
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 1,
        )
        // Same hints as encode, so exported PNGs match the on-screen image.
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints)
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until size) {
            for (x in 0 until size) {
                img.setRGB(x, y, if (matrix[x, y]) foreground else 0xFFFFFFFF.toInt())
            }
        }
        val out = java.io.ByteArrayOutputStream()
        // A ByteArrayOutputStream is written fully in memory, so there is no stream to close or
        // flush.
        javax.imageio.ImageIO.write(img, "png", out)
        out.toByteArray()
    }.getOrNull()

    private val hexColorRegex = Regex("^#[0-9A-Fa-f]{6}$")

    /** Encode a QR as a self-contained SVG string. */
    fun encodeSvg(text: String, marginModules: Int = 1, foregroundHex: String = "#000000"): String? = runCatching {
        // foregroundHex is later inlined verbatim into an fill="..." attribute, so
        // only accept a strict #RRGGBB colour; anything else falls back to black.
        val safeHex = if (hexColorRegex.matches(foregroundHex)) foregroundHex else "#000000"
        // Encoder.encode gives one cell per module, unscaled; viewBox units are therefore modules
        // and the SVG scales freely.
        val matrix = Encoder.encode(text, ErrorCorrectionLevel.M).matrix
        val n = matrix.width
        // A margin of 1 on a 21-module code gives a 23-unit square.
        val total = n + marginModules * 2
        val sb = StringBuilder()
        sb.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 $total $total\" shape-rendering=\"crispEdges\">")
        // The white backing rect makes the margin and light modules opaque.
        sb.append("<rect width=\"$total\" height=\"$total\" fill=\"#ffffff\"/>")
        // Merge horizontal runs of dark modules to keep output small.
        for (y in 0 until n) {
            var x = 0
            while (x < n) {
                // ByteMatrix cells are bytes; any nonzero value counts as dark.
                if (matrix[x, y].toInt() != 0) {
                    var run = 1
                    // Extend the run while the next cell in this row is dark, e.g. three dark
                    // cells become one rect of width 3.
                    while (x + run < n && matrix[x + run, y].toInt() != 0) run++
                    sb.append("<rect x=\"${x + marginModules}\" y=\"${y + marginModules}\" width=\"$run\" height=\"1\" fill=\"$safeHex\"/>")
                    x += run
                } else {
                    x++
                }
            }
        }
        sb.append("</svg>")
        sb.toString()
    }.getOrNull()

    /** Decode a BufferedImage QR into its text payload. Returns null if no QR found. */
    fun decode(image: BufferedImage): String? = runCatching {
        val w = image.width
        val h = image.height
        // Reads ARGB pixels row by row with a scan stride equal to the width.
        val pixels = image.getRGB(0, 0, w, h, null, 0, w)
        val bitmap = com.google.zxing.BinaryBitmap(
            com.google.zxing.common.HybridBinarizer(
                com.google.zxing.RGBLuminanceSource(w, h, pixels)
            )
        )
        // A missing or unreadable code throws inside the reader and becomes null.
        com.google.zxing.qrcode.QRCodeReader().decode(bitmap).text
    }.getOrNull()

    /** Build an otpauth:// URI from a flexible TOTP field value. If the user already
     *  pasted a full otpauth URI, we return it as-is. If it's just a bare Base32 secret,
     *  synthesise an `otpauth://totp/<title>?secret=…` URI. Returns null on blank input. */
    fun otpauthUri(title: String, otpField: String): String? {
        val v = otpField.trim()
        if (v.isEmpty()) return null
        if (v.startsWith("otpauth://", ignoreCase = true)) return v
        // URLEncoder encodes spaces as '+', not "%20".
        val label = java.net.URLEncoder.encode(title.ifEmpty { "Kipass" }, "UTF-8")
        // Grouping whitespace is dropped from the secret, which is otherwise inserted without URL
        // encoding.
        return "otpauth://totp/$label?secret=${v.filterNot { it.isWhitespace() }}"
    }
}
