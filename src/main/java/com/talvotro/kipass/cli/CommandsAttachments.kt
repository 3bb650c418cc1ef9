package com.talvotro.kipass.cli

import com.talvotro.kipass.kdbx.addAttachment
import com.talvotro.kipass.kdbx.attachments
import com.talvotro.kipass.kdbx.removeAttachment
import java.io.File

/**
 * Sous-commandes CLI de pièces jointes : `attachment-export`, `attachment-import` et
 * `attachment-rm`. Délègue à [com.talvotro.kipass.kdbx.attachments],
 * [com.talvotro.kipass.kdbx.addAttachment] et [com.talvotro.kipass.kdbx.removeAttachment]. Le contenu
 * est traité comme un tableau d'octets ; seuls le nom et la taille sont affichés.
 *
 * `export` écrit les octets déchiffrés de la pièce jointe tels quels dans le fichier de sortie ;
 * `import` et `rm` enregistrent la base via [CliShared.save].
 */
internal object CommandsAttachments {

    // ── Export d'une pièce jointe ──────────────────────────────────────────────

    fun attachmentExport(argsIn: List<String>) {
        // The options are extracted first, so the positional indices below do not count them.
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 4) fail("usage: kipass-cli attachment-export <base.kdbx> <recherche> <nom> <fichier-sortie> [--keyfile <fichier>]")
        val path = args[0]
        val query = args[1]
        val name = args[2]
        val output = args[3]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val entry = CliShared.findEntry(db, query)
            // If several attachments share the name, only the first is exported.
            val attachment = attachments(db, entry).firstOrNull { it.name == name }
                ?: fail("aucune pièce jointe « $name » sur cette entrée")
            // The bytes are written raw and overwrite any existing output file. Only the size is
            // printed, never the content.
            File(output).writeBytes(attachment.data)
            println("Écrit ${attachment.data.size} octet(s) dans $output")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    // ── Import d'une pièce jointe sur une entrée ───────────────────────────────

    fun attachmentImport(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 4) fail("usage: kipass-cli attachment-import <base.kdbx> <recherche> <nom> <fichier-entrée> [--keyfile <fichier>]")
        val path = args[0]
        val query = args[1]
        val name = args[2]
        val input = args[3]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val entry = CliShared.findEntry(db, query)
            // The input file is read before the base changes, so an unreadable file leaves the
            // entry unmodified.
            val data = File(input).readBytes()
            addAttachment(db, name, data, entry)
            // The base is saved only after addAttachment succeeds. Any failure before this point
            // leaves the file on disk unchanged.
            CliShared.save(db, path)
            println("Pièce jointe « $name » ajoutée (${data.size} octet(s)) à ${CliShared.displayPath(db, entry)}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    // ── Suppression d'une pièce jointe d'une entrée ────────────────────────────

    fun attachmentRm(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 3) fail("usage: kipass-cli attachment-rm <base.kdbx> <recherche> <nom> [--keyfile <fichier>]")
        val path = args[0]
        val query = args[1]
        val name = args[2]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val entry = CliShared.findEntry(db, query)
            // The existence check comes first, so an unknown name gives a clear message and the
            // base is never rewritten for nothing.
            if (attachments(db, entry).none { it.name == name }) {
                fail("aucune pièce jointe « $name » sur cette entrée")
            }
            removeAttachment(db, name, entry)
            // The whole base is saved again, even though only one attachment was removed.
            CliShared.save(db, path)
            println("Pièce jointe « $name » supprimée de ${CliShared.displayPath(db, entry)}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }
}
