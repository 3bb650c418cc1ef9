package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

/** État de l'icône de l'app (clé = nom d'icône, `custom` = PNG
 *  utilisateur, `""` = défaut « Kipass »). Réactif partout où lu ;
 *  persisté via [Prefs.appIconName]. */
object AppIconState {
    /**
     * Read once from Prefs at first access; later changes go through choose() so state and prefs
     * stay in step.
     */
    var key by mutableStateOf(Prefs.appIconName)

    /** Ordre de la grille des icônes (le défaut en tête). */
    val order = listOf(
        "",   // défaut « Kipass »
        "graphite", "forest", "burgundy", "indigo", "teal", "cream",
        "katakana",
        "kanji_kagi", "kanji_jo", "kanji_hi", "kanji_mamoru",
        "kanji_mitsu", "kanji_kinko", "calc",
        "qr",
    )

    /** Libellés non traduits des icônes. */
    val labels = mapOf(
        "" to "Kipass",
        "graphite" to "Graphite", "forest" to "Forêt",
        "burgundy" to "Bordeaux", "indigo" to "Indigo",
        "teal" to "Sarcelle", "cream" to "Crème",
        "katakana" to "キパス",
        "kanji_kagi" to "鍵", "kanji_jo" to "錠", "kanji_hi" to "秘",
        "kanji_mamoru" to "守", "kanji_mitsu" to "密",
        "kanji_kinko" to "金庫", "calc" to "Calculatrice", "qr" to "QR",
    )

    /** Fichier d'icône personnalisée : `custom-icon.png` dans le dossier
     *  `.kipass` du répertoire personnel (créé au besoin). */
    val customFile: File by lazy {
        // mkdirs() runs on first access of customFile, so even hasCustom() creates the .kipass
        // folder.
        File(System.getProperty("user.home"), ".kipass").also { it.mkdirs() }
            .resolve("custom-icon.png")
    }

    /**
     * Only checks that the file exists; key may still be "custom" after the file was deleted.
     */
    fun hasCustom(): Boolean = customFile.exists()

    /** Choisir une icône et persister le choix. */
    fun choose(k: String) {
        key = k
        Prefs.appIconName = k
        // The tray icon is rebuilt with the new image; the windows follow [key] themselves.
        AwtTray.show()
    }

    /**
     * The image of icon [k] (the chosen one by default), for the windows and the tray: the custom
     * PNG, the bundled `/app_icons/<k>.png`, or the default `/tray_icon.png` when [k] is "" or its
     * image can't be read.
     */
    fun image(k: String = key): BufferedImage? {
        val chosen = when (k) {
            "" -> null
            "custom" -> runCatching { ImageIO.read(customFile) }.getOrNull()
            else -> resource("/app_icons/$k.png")
        }
        return chosen ?: resource("/tray_icon.png")
    }

    private fun resource(path: String): BufferedImage? =
        runCatching { AppIconState::class.java.getResourceAsStream(path)?.use { ImageIO.read(it) } }.getOrNull()

    /** Copier le fichier choisi en PNG personnalisé puis l'activer. */
    fun setCustom(src: File) {
        // A failed copy is ignored: the key still becomes "custom", so an old or absent PNG may be
        // used.
        runCatching { src.copyTo(customFile, overwrite = true) }
        choose("custom")
    }
}
