/*
 * Exercises attachment handling in the desktop entry pane, through Compose UI tests and through
 * direct calls to the PDF, EXIF and share helpers. The UI tests build a fresh database with one
 * "Mail" entry and write it to a temporary file. They then drive AttachmentsSection by clicking
 * tagged nodes, with the file pickers replaced by lambdas. Afterwards they save the Vault and
 * reload the file to check what was persisted. Helpers build a PNG, a JPEG carrying a hand-built
 * little-endian EXIF block, and a two-page PDF. The home directory is redirected once before all
 * tests, and every session is locked after each test.
 */
package com.talvotro.kipass.desktop

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.allEntries
import com.talvotro.kipass.kdbx.attachments
import com.talvotro.kipass.kdbx.sniffMediaExtension
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.text.PDFTextStripper
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/** Attachments in the entry pane: add, save out, remove, edit, convert; PDF pages, EXIF stripping and the watermarked share. */
@OptIn(ExperimentalTestApi::class)
class AttachmentsTest {
    companion object {
        @JvmStatic
        @BeforeAll
        fun isolateHome() {
            // Runs once before any test, so anything resolved from the home directory during these
            // tests lands in a new temporary directory.
            System.setProperty("user.home", Files.createTempDirectory("kipass-home").toFile().path)
        }
    }

    /**
     * JUnit 5 makes a new instance for each test method by default, so each test gets its own
     * directory.
     */
    private val dir: File = Files.createTempDirectory("kipass-att").toFile()
    private fun creds() = KdbxCredentials("pw".toCharArray())

    @AfterEach
    fun closeAll() = VaultSessions.lockAll()

    private fun vault(): Vault {
        val db = KdbxDatabase.create("a", creds(), kdf = KdbxDatabase.KdfOption.AESKDF)
        db.rootGroup.addEntry("Mail", "bob", "s3cret")
        // The Vault holds the file, the live database and the password, so saveResult later
        // overwrites a.kdbx.
        return Vault(File(dir, "a.kdbx").also { it.writeBytes(db.serialize()) }, db, creds())
    }

    /**
     * Reads the saved file back rather than the in-memory database, so assertions see only
     * persisted state; single fails unless exactly one entry is titled "Mail".
     */
    private fun reloaded(v: Vault) = KdbxDatabase.load(v.file.readBytes(), creds()).let { db -> db to db.allEntries().single { it.title == "Mail" } }

    private fun png(w: Int, h: Int): ByteArray {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        // The yellow block covering the top-left half width and third height makes the image
        // non-uniform, so rotations and watermarks change pixels; for 120×80 it is 60×26.
        img.createGraphics().apply { color = Color.BLUE; fillRect(0, 0, w, h); color = Color.YELLOW; fillRect(0, 0, w / 2, h / 3); dispose() }
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    @Test
    fun `a file is added, saved out byte for byte and removed in the entry pane, and the base saves`() = runComposeUiTest {
        val v = vault()
        val mail = v.db.allEntries().single()
        val src = File(dir, "notes.txt").also { it.writeText("hello attachment\n") }
        val out = File(dir, "out.txt")
        var changes = 0
        // pickFile always returns the same file, pickSaveFile ignores its arguments and returns
        // out, and the trailing lambda counts change callbacks.
        setContent { AttachmentsSection(v.db, mail, false, pickFile = { src }, pickSaveFile = { _, _ -> out }) { changes++ } }

        onNodeWithTag("attachment-add").performClick()
        // Adding the same file twice must yield a second, renamed attachment, "notes (2).txt".
        onNodeWithTag("attachment-add").performClick()
        waitForIdle()
        onNodeWithTag("attachment:notes.txt").assertExists()
        onNodeWithTag("attachment:notes (2).txt").assertExists()

        onNodeWithTag("attachment-menu:notes.txt").performClick()
        onNodeWithTag("attachment_save_as").performClick()
        waitForIdle()
        assertContentEquals(src.readBytes(), out.readBytes())

        onNodeWithTag("attachment-menu:notes (2).txt").performClick()
        onNodeWithTag("remove").performClick()
        waitForIdle()
        assertTrue(onAllNodesWithTag("attachment:notes (2).txt").fetchSemanticsNodes().isEmpty())
        // Two adds and one remove give 3; the save-as step does not count as a change.
        assertEquals(3, changes)

        runBlocking { v.saveResult().getOrThrow() }
        val (db, saved) = reloaded(v)
        // Only the first copy remains after reload, still byte-identical to the source.
        assertEquals(listOf("notes.txt"), db.attachments(saved).map { it.name })
        assertContentEquals(src.readBytes(), db.attachments(saved).single().data)
    }

    @Test
    fun `an image rotated in the editor and converted to JPEG is stored back in the entry`() = runComposeUiTest {
        val v = vault()
        val mail = v.db.allEntries().single()
        val src = File(dir, "photo.png").also { it.writeBytes(png(120, 80)) }
        setContent { AttachmentsSection(v.db, mail, false, pickFile = { src }) {} }
        onNodeWithTag("attachment-add").performClick()
        waitForIdle()

        // Clicking the attachment opens the image editor, and edit-save writes the rotated image
        // into the entry before any vault save.
        onNodeWithTag("attachment:photo.png").performClick()
        onNodeWithTag("edit-rotate-right").performClick()
        onNodeWithTag("edit-save").performClick()
        waitForIdle()
        val rotated = ImageSafety.read(v.db.attachments(mail).single().data)!!
        // A quarter turn of a 120×80 image gives 80×120.
        assertEquals(80 to 120, rotated.width to rotated.height)

        onNodeWithTag("attachment-menu:photo.png").performClick()
        onNodeWithTag("attachment_convert").performClick()
        onNodeWithTag("convert-confirm").performClick()
        // Conversion finishes asynchronously, so the test waits up to 10 s for the renamed
        // photo.jpg to appear.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithTag("attachment:photo.jpg").fetchSemanticsNodes().isNotEmpty() }

        runBlocking { v.saveResult().getOrThrow() }
        val (db, saved) = reloaded(v)
        val jpeg = db.attachments(saved).single { it.name == "photo.jpg" }.data
        // Sniffing the bytes confirms real JPEG data, not just a renamed file; width 80 shows the
        // rotation survived conversion.
        assertEquals("jpg", sniffMediaExtension(jpeg))
        assertEquals(80, ImageSafety.read(jpeg)!!.width)
    }

    @Test
    fun `rotating a PDF that can't be read leaves it as it is`() = runComposeUiTest {
        val v = vault()
        val mail = v.db.allEntries().single()
        // Starts with a PDF header, but the body cannot be parsed.
        val src = File(dir, "broken.pdf").also { it.writeText("%PDF-1.4\nbroken\n") }
        setContent { AttachmentsSection(v.db, mail, false, pickFile = { src }) {} }
        onNodeWithTag("attachment-add").performClick()
        waitForIdle()

        onNodeWithTag("attachment:broken.pdf").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(tr("preview_unreadable")).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithTag("pdf-rotate-right").performClick()
        // Rotating an unreadable PDF leaves save disabled and the stored bytes unchanged.
        onNodeWithTag("pdf-save").assertIsNotEnabled()
        assertContentEquals(src.readBytes(), v.db.attachments(mail).single().data)
    }

    /**
     * Decodes the PNG and re-encodes it as a JPEG with no EXIF segment.
     */
    private fun jpeg(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(ImageIO.read(png(w, h).inputStream()), "jpg", it) }.toByteArray()

    /** A JPEG whose EXIF names a camera and a location in the southern and western hemispheres, with a [thumbnail]. */
    private fun jpegWithGps(thumbnail: ByteArray): ByteArray {
        val plain = jpeg(64, 48)
        // Layout: 8-byte TIFF header, IFD0 at 8..38, Make at 38..46, GPS IFD at 46..100, six
        // rationals at 100..148, IFD1 at 148..178, thumbnail from 178.
        val b = ByteBuffer.allocate(178 + thumbnail.size).order(ByteOrder.LITTLE_ENDIAN)
        fun s(v: Int) { b.putShort(v.toShort()) }
        // "II" marks little-endian, 42 is the TIFF magic, and 8 is the IFD0 offset.
        b.put("II".toByteArray()); s(42); b.putInt(8)
        // IFD0 (8..38): Make at 38, the GPS IFD at 46.
        s(2)
        // Make (ASCII, 7 bytes at 38) and the GPS IFD pointer (LONG, 46).
        s(0x010F); s(2); b.putInt(7); b.putInt(38)
        s(0x8825); s(4); b.putInt(1); b.putInt(46)
        // Next-IFD link from IFD0 to IFD1 at 148.
        b.putInt(148)
        // Seven bytes of "Kipass" plus NUL, then one pad byte to reach 46.
        b.put("Kipass\u0000".toByteArray()); b.put(0)
        // GPS IFD (46..100): S 33°51'30", W 70°30'0".
        s(4)
        // The ASCII references fit inline in the 4-byte value field; latitude and longitude are 3
        // RATIONALs at 100 and 124.
        s(1); s(2); b.putInt(2); b.put("S\u0000\u0000\u0000".toByteArray())
        s(2); s(5); b.putInt(3); b.putInt(100)
        s(3); s(2); b.putInt(2); b.put("W\u0000\u0000\u0000".toByteArray())
        s(4); s(5); b.putInt(3); b.putInt(124)
        b.putInt(0)
        // Numerator/denominator pairs: 33/1, 51/1, 30/1 for latitude, then 70/1, 30/1, 0/1, so
        // longitude is 70.5 and "W" makes it −70.5.
        for (v in intArrayOf(33, 1, 51, 1, 30, 1, 70, 1, 30, 1, 0, 1)) b.putInt(v)
        // IFD1 (148..178): the thumbnail at 178.
        s(2)
        // Thumbnail offset (0x0201) then length (0x0202), both relative to the TIFF start.
        s(0x0201); s(4); b.putInt(1); b.putInt(178)
        s(0x0202); s(4); b.putInt(1); b.putInt(thumbnail.size)
        b.putInt(0)
        b.put(thumbnail)
        val app1 = "Exif\u0000\u0000".toByteArray(Charsets.US_ASCII) + b.array()
        // The APP1 length counts its own two bytes but not the FF E1 marker.
        val len = app1.size + 2
        // Inserts the segment right after the 2-byte start-of-image marker, with the length
        // big-endian.
        return plain.copyOfRange(0, 2) + byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (len shr 8).toByte(), len.toByte()) + app1 + plain.copyOfRange(2, plain.size)
    }

    private fun twoPagePdf(): ByteArray = PDDocument().use { doc ->
        repeat(2) { doc.addPage(PDPage()) }
        doc.documentInformation.title = "Report"
        ByteArrayOutputStream().also { doc.save(it) }.toByteArray()
    }

    @Test
    fun `a PDF's pages and title are read, and a photo's location or all its EXIF is stripped`() {
        val pdf = twoPagePdf()
        assertEquals(2, runBlocking { countPdfPages(pdf) })
        assertEquals("Report", PdfMetadata.read(pdf)?.title)
        // Unparseable input yields 0 pages instead of throwing.
        assertEquals(0, runBlocking { countPdfPages("not a pdf".toByteArray()) })

        val thumbnail = jpeg(16, 12)
        val jpeg = jpegWithGps(thumbnail)
        val exif = assertNotNull(JpegExif.read(jpeg))
        assertEquals("Kipass", exif.cameraMake)
        // "S" negates 33 + 51/60 + 30/3600 ≈ 33.8583.
        assertEquals(-(33 + 51 / 60.0 + 30 / 3600.0), exif.gpsLatitude!!, 1e-9)
        assertEquals(-70.5, exif.gpsLongitude!!, 1e-9)

        // "gps" mode drops the GPS data but keeps the camera make.
        val noGps = assertNotNull(stripMetadata("gps", jpeg))
        val left = assertNotNull(JpegExif.read(noGps))
        assertFalse(left.hasGps)
        assertEquals("Kipass", left.cameraMake)
        // IFD1 still points at the thumbnail's bytes in the rebuilt block.
        val tiff = String(noGps, Charsets.ISO_8859_1).indexOf("Exif\u0000\u0000") + 6
        val t = ByteBuffer.wrap(noGps, tiff, noGps.size - tiff).slice().order(ByteOrder.LITTLE_ENDIAN)
        // IFD0's entry count sits at its offset, and its next-IFD link follows 2 + 12·count bytes
        // later.
        val ifd1 = t.getInt(t.getInt(4) + 2 + 12 * t.getShort(t.getInt(4)))
        // The value field of IFD1's first entry sits at +10 and that of the second at +22, which
        // assumes the offset-then-length order survives the rebuild.
        val at = tiff + t.getInt(ifd1 + 10)
        assertContentEquals(thumbnail, noGps.copyOfRange(at, at + t.getInt(ifd1 + 22)))
        // "all" removes EXIF entirely, while the image still decodes at its 64-pixel width.
        val none = assertNotNull(stripMetadata("all", jpeg))
        assertNull(JpegExif.read(none))
        assertEquals(64, ImageSafety.read(none)!!.width)
    }

    @Test
    fun `sharing with a watermark writes a stamped copy, password-protected for a PDF`() {
        // With the password argument "open", the PDF copy must need that password to open.
        val pdf = shareOutput(true, twoPagePdf(), "r.pdf", true, "CONFIDENTIAL", true, "open", false)!!
        assertFailsWith<Exception> { PDDocument.load(pdf).close() }
        PDDocument.load(pdf, "open").use { doc ->
            assertTrue(doc.isEncrypted)
            // The protected copy also forbids content extraction.
            assertFalse(doc.currentAccessPermission.canExtractContent())
            assertEquals(2, doc.numberOfPages)
        }
        val text = PDDocument.load(shareOutput(true, twoPagePdf(), "r.pdf", true, "CONFIDENTIAL", false, null, false)!!).use { PDFTextStripper().getText(it) }
        // The diagonal text comes out of the stripper broken over several lines.
        assertEquals(2, Regex("CONFIDENTIAL").findAll(text.filterNot { it.isWhitespace() }).count())

        val photo = png(200, 120)
        val marked = shareOutput(false, photo, "p.png", true, "CONFIDENTIAL", false, null, false)!!
        val img = ImageSafety.read(marked)!!
        assertEquals(200 to 120, img.width to img.height)
        // The stamped image keeps its size but its bytes differ, while turning the watermark off
        // returns the input bytes unchanged.
        assertFalse(marked.contentEquals(photo))
        assertContentEquals(photo, shareOutput(false, photo, "p.png", false, "CONFIDENTIAL", false, null, false))
    }
}
