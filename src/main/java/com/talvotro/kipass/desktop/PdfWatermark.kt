package com.talvotro.kipass.desktop

import java.io.ByteArrayOutputStream
import java.util.UUID

import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.encryption.AccessPermission
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState
import org.apache.pdfbox.pdmodel.graphics.state.RenderingMode
import org.apache.pdfbox.util.Matrix

/**
 * PDF output steps — watermark stamping and opening / copy-protection.
 */
object PdfWatermark {

    /**
     * Center the [text] diagonally on every page, rotated 45°. Semi-transparent Helvetica
     * Bold with a thin darker stroke so it stays readable.
     *
     * The watermark is painted as **TEXT only** (no background block): the text is drawn in
     * semi-transparent red and the glyphs are outlined in a thin black border, so the document
     * shows through and the red + black stroke keep it legible over any content.
     *
     * Returns the saved bytes of [doc]; a blank [text] saves the document unchanged.
     */
    fun watermarked(doc: PDDocument, text: String): ByteArray {
        val label = text.trim()
        if (label.isNotEmpty()) {
            val font = PDType1Font.HELVETICA_BOLD
            for (page in doc.pages) {
                val mediaBox = page.mediaBox
                // Font size scales with the shorter page side; a 612 by 792 page gives 73.44
                // points.
                val fontSize = minOf(mediaBox.width, mediaBox.height) * 0.12f
                // Type 1 widths are in thousandths of the font size, so a 5000-unit label at 73.44
                // points spans 367.2 points.
                val textWidth = font.getStringWidth(label) / 1000f * fontSize
                val cx = mediaBox.lowerLeftX + mediaBox.width / 2f
                val cy = mediaBox.lowerLeftY + mediaBox.height / 2f
                // Appending with a reset context keeps existing page content and isolates it from
                // graphics state left by earlier streams.
                PDPageContentStream(doc, page, PDPageContentStream.AppendMode.APPEND, true, true).use { cs ->
                    val gs = PDExtendedGraphicsState()
                    // Fill and stroke alpha are set separately; the outline is slightly more
                    // opaque than the red fill.
                    gs.nonStrokingAlphaConstant = 0.4f
                    gs.strokingAlphaConstant = 0.5f
                    cs.setGraphicsStateParameters(gs)
                    cs.setNonStrokingColor(1f, 0f, 0f)
                    cs.setStrokingColor(0f, 0f, 0f)
                    cs.setLineWidth(1.5f)
                    cs.beginText()
                    cs.setRenderingMode(RenderingMode.FILL_STROKE)
                    cs.setFont(font, fontSize)
                    // The rotation is applied about the page center, so the origin moves there
                    // before the offset below.
                    cs.setTextMatrix(
                        Matrix.getRotateInstance(Math.PI / 4.0, cx, cy),
                    )
                    // Offsets are in the rotated text space: shifting left by half the width
                    // centers the label on the page center, and dropping a quarter of the font
                    // size roughly centers it vertically.
                    cs.newLineAtOffset(-textWidth / 2f, -fontSize / 4f)
                    cs.showText(label)
                    cs.endText()
                }
            }
        }
        val out = ByteArrayOutputStream()
        doc.save(out)
        return out.toByteArray()
    }

    /**
     * Layer open-password / copy-restriction encryption over [doc]. [openPassword] is the password
     * required to open the file (blank for none); [restrictCopying] clears the extract-content /
     * modify / annotate / fill-form / assemble / print / faithful-print permissions, a best-effort
     * "no copying" signal PDF readers honor.
     */
    fun protected(doc: PDDocument, restrictCopying: Boolean, openPassword: String?): ByteArray {
        val user = openPassword?.trim().orEmpty()
        // With no restriction and a blank password the document is saved unencrypted.
        if (restrictCopying || user.isNotEmpty()) {
            val permissions = AccessPermission().apply {
                if (restrictCopying) {
                    setCanExtractContent(false)
                    setCanModify(false)
                    setCanPrint(false)
                    setCanModifyAnnotations(false)
                    setCanFillInForm(false)
                    setCanAssembleDocument(false)
                    setCanPrintFaithful(false)
                    // Extract-for-accessibility stays allowed.
                    setCanExtractForAccessibility(true)
                }
            }
            // A fresh random owner password that is never returned to the caller.
            val protection =
                StandardProtectionPolicy(
                    UUID.randomUUID().toString(),
                    user,
                    permissions,
                )
            // 128-bit key length with AES preferred selects AES-128 rather than RC4.
            protection.encryptionKeyLength = 128
            protection.isPreferAES = true
            doc.protect(protection)
        }
        // The document is saved whether or not protection was applied.
        val out = ByteArrayOutputStream()
        doc.save(out)
        return out.toByteArray()
    }
}
