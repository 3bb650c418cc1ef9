package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test

/** File > Import > Custom icons: an image becomes one custom icon of the open base. */
class IconImportTest {
    /**
     * The source image is 200×100, and the assertion below expects 64×32: the longer side comes
     * down to 64 and the aspect ratio is kept.
     */
    @Test
    fun `an image is added once as a downscaled custom icon`() {
        val dir = Files.createTempDirectory("kipass-icons").toFile()
        val png = File(dir, "logo.png").also { ImageIO.write(BufferedImage(200, 100, BufferedImage.TYPE_INT_ARGB), "png", it) }
        val creds = KdbxCredentials("pw".toCharArray())
        val db = KdbxDatabase.create("icons", creds, kdf = KdbxDatabase.KdfOption.AESKDF)
        val vault = Vault(File(dir, "icons.kdbx").also { it.writeBytes(db.serialize()) }, db, creds)
        assertEquals(1, importIcons(vault, png))
        // Importing the same file again adds nothing, so the base still holds a single icon.
        assertEquals(0, importIcons(vault, png))
        val icon = ImageIO.read(db.getCustomIcons().single().second.inputStream())
        assertEquals(64 to 32, icon.width to icon.height)
    }
}
