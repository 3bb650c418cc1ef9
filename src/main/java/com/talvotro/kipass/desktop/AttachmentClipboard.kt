package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxAttachment
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.addAttachment
import com.talvotro.kipass.kdbx.attachments
import com.talvotro.kipass.kdbx.entryByUuid
import com.talvotro.kipass.kdbx.shareAttachment
import org.json.JSONObject
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

/**
 * Presse-papiers propre aux pièces jointes.
 *
 * [copy] publie la pièce sur le vrai presse-papiers système, en DEUX
 * formats parallèles :
 *  - flavor interne : marqueur JSON {entryUuid, ref, name} ;
 *  - `java.awt.datatransfer.DataFlavor.javaFileListFlavor` : le fichier
 *    EXPORTÉ (données en clair) — on peut coller le fichier dans le
 *    Finder / Explorer / un message, sans passer par Kipass.
 *
 * [paste] essaie d'abord le flavor interne : si la pièce existe toujours
 * dans l'entrée source de la base, elle est partagée par ref ; sinon le
 * fichier copié est importé.
 */
object AttachmentClipboard {

    /**
     * The MIME type must be exactly the same in copy and paste, or paste falls through to the
     * file-list path.
     */
    private val markerFlavor = DataFlavor(
        "application/x-kipass-attachment-ref; class=\"java.lang.String\"",
        "Kipass attachment reference",
    )

    /** Dossier d'export de la session, créé avec un nom aléatoire et réservé au propriétaire. */
    private val sessionDir: File by lazy {
        Files.createTempDirectory("kipass-clipboard").toFile().apply { deleteOnExit() }
    }

    /** À appeler au lancement de l'app : supprime les exports résiduels de
     *  copies d'une session précédente (les données en clair ne doivent pas
     *  vivre dans tmpdir entre deux lancements). */
    fun purgeStaleOnLaunch() {
        // Every session folder left in tmpdir is emptied and removed; on the first launch none
        // matches.
        File(System.getProperty("java.io.tmpdir"))
            .listFiles { f -> f.name.startsWith("kipass-clipboard") }
            ?.forEach { d -> d.listFiles()?.forEach { it.delete() }; d.delete() }
    }

    /** Publie la pièce sur le presse-papiers système (remplace le
     *  contenu). L'export est écrit dans un dossier temporaire privé,
     *  nommé d'après un préfixe du SHA-256 des données, réservé au
     *  propriétaire et supprimé à la sortie de l'app. */
    fun copy(attachment: KdbxAttachment, entry: KdbxEntry) {
        val marker = JSONObject().apply {
            put("entryUuid", entry.uuid)
            put("ref", attachment.ref)
            put("name", attachment.name)
        }.toString()

        val dir = sessionDir.apply {
            // Each pair first clears the bit for everyone, then grants it back to the owner only.
            setReadable(false, false); setReadable(true, true)
            setWritable(false, false); setWritable(true, true)
            setExecutable(false, false); setExecutable(true, true)
        }
        // Contenu DANS le nom (préfixe court du SHA-256) : deux copies de la
        // même pièce atterrissent sur le MÊME fichier.
        val safe = attachment.name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "piece-jointe" }
        // Only the first 4 bytes of the digest give 8 hex chars, e.g. "a1b2c3d4-report.pdf"; two
        // different pieces with the same name could share a file.
        val shortHex = MessageDigest.getInstance("SHA-256").digest(attachment.data)
            .take(4).joinToString("") { "%02x".format(it) }
        val file = File(dir, "$shortHex-$safe")
        // A write failure is swallowed; the clipboard still gets the file path, and a later
        // file-list paste then falls back or returns null.
        runCatching { file.writeBytes(attachment.data) }
        file.setReadable(false, false); file.setReadable(true, true)
        file.setWritable(false, false); file.setWritable(true, true)
        // Deletion happens only on a normal JVM exit; purgeStaleOnLaunch covers the leftovers.
        file.deleteOnExit()

        val cb = Toolkit.getDefaultToolkit().systemClipboard
        cb.setContents(Payload(marker, file), null)
    }

    /** Le presse-papiers contient-il une pièce jointe (flavor interne
     *  ou fichier copié) ? */
    val canPaste: Boolean
        get() {
            val cb = Toolkit.getDefaultToolkit().systemClipboard
            // Presse-papiers indisponible → false.
            val flavors = runCatching { cb.availableDataFlavors }.getOrNull() ?: return false
            return flavors.contains(markerFlavor) || flavors.contains(DataFlavor.javaFileListFlavor)
        }

    /**
     * Colle la pièce du presse-papiers dans [entry] (base [db]) : partagée
     * par référence si elle existe encore dans son entrée source de cette
     * base, sinon importée comme fichier. Renvoie le nom d'arrivée, ou null
     * si le presse-papiers ne contient rien d'exploitable.
     */
    fun paste(entry: KdbxEntry, db: KdbxDatabase): String? {
        val cb = Toolkit.getDefaultToolkit().systemClipboard
        val contents = cb.getContents(null) ?: return null

        if (contents.isDataFlavorSupported(markerFlavor)) {
            try {
                val json = JSONObject(contents.getTransferData(markerFlavor) as String)
                val entryUuid = json.getString("entryUuid")
                val ref = json.getInt("ref")
                val name = json.getString("name")
                val source = entryByUuid(db, entryUuid)
                // Both ref and name must match, so a ref reused for another attachment in this
                // base does not get shared by mistake.
                val sourceHasIt = source != null &&
                    attachments(db, source).any { it.ref == ref && it.name == name }
                if (sourceHasIt) {
                    // The name is made unique before sharing, so pasting into the source entry
                    // itself yields "name (2)".
                    val finalName = uniqueAttachmentName(name, entry)
                    shareAttachment(db, ref, finalName, entry)
                    return finalName
                }
            } catch (_: Throwable) {
                // marqueur illisible → repli sur le fichier copié ci-dessous
            }
        }

        // Also reached when the marker is valid but the source no longer has the piece, e.g. it
        // was copied from another base.
        if (contents.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
            val files = runCatching {
                @Suppress("UNCHECKED_CAST")
                contents.getTransferData(DataFlavor.javaFileListFlavor) as? List<File>
            }.getOrNull()
            // Only the first file is imported when several are on the clipboard.
            val file = files?.firstOrNull()
            if (file != null && file.isFile) {
                // Lecture TOLÉRANTE : presse-papiers périmé (fichier déplacé)
                // → pas d'exception remontée au caller, juste null.
                val bytes = runCatching { file.readBytes() }.getOrNull() ?: return null
                val finalName = uniqueAttachmentName(file.name, entry)
                addAttachment(db, finalName, bytes, entry)
                return finalName
            }
        }

        return null
    }

    /** Nom disponible dans [entry] : suffixe " (2)", " (3)"… avant
     *  l'extension. */
    fun uniqueAttachmentName(base: String, entry: KdbxEntry): String {
        val taken = entry.attachmentNames.toHashSet()
        if (base !in taken) return base
        // A name without a dot gives an empty ext, e.g. "notes" becomes "notes (2)", and
        // "a.tar.gz" becomes "a.tar (2).gz".
        val ext = base.substringAfterLast('.', "")
        val stem = if (ext.isEmpty()) base else base.removeSuffix(".$ext")
        var n = 2
        // Ends because taken is finite; n goes up until a free candidate is found.
        while (true) {
            val candidate = if (ext.isEmpty()) "$stem ($n)" else "$stem ($n).$ext"
            if (candidate !in taken) return candidate
            n++
        }
    }

    /** Contenu du presse-papiers système : le marqueur interne + le fichier
     *  exporté sur le disque (pas les octets en mémoire). */
    private class Payload(
        private val marker: String,
        private val file: File,
    ) : Transferable {
        override fun getTransferDataFlavors(): Array<DataFlavor> =
            arrayOf(markerFlavor, DataFlavor.javaFileListFlavor)

        override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
            flavor == markerFlavor || flavor == DataFlavor.javaFileListFlavor

        override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
            markerFlavor -> marker
            // A fresh one-item list each call, pointing at the exported file on disk rather than
            // the bytes.
            DataFlavor.javaFileListFlavor -> listOf(file)
            else -> throw UnsupportedFlavorException(flavor)
        }
    }
}
