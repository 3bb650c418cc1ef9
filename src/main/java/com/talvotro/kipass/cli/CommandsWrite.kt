/*
 * Implements the CLI's write subcommands: adding, editing, moving and deleting entries, and
 * creating and deleting groups in a KDBX file. Each command pulls its options out of a mutable
 * copy of the arguments first, then reads the base path and target from the positional arguments
 * left over. It then opens the database with the optional key file, changes it through CliShared
 * lookups, saves it back to the same path and prints a confirmation. Any exception during that
 * sequence is reported through fail with its message, or its toString when the message is null.
 */
package com.talvotro.kipass.cli

import com.talvotro.kipass.desktop.PasswordGenerator
import com.talvotro.kipass.kdbx.KdbxEntry

/** Commandes d'écriture du CLI (mutations de la base KDBX). */
object CommandsWrite {

    fun add(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        // Options are extracted before the size check, so the positional count only covers what
        // remains after they are taken out of the list.
        val keyfile = extractOption("--keyfile", args)
        val username = extractOption("--username", args) ?: ""
        val url = extractOption("--url", args) ?: ""
        val notes = extractOption("--notes", args) ?: ""
        val explicitPassword = extractOption("--password", args)
        // remove returns true only if the flag was present, and it consumes the flag so it is not
        // counted as a positional argument.
        val generate = args.remove("--generate")
        val groupPath = extractOption("--group", args) ?: ""
        if (args.size < 2) fail("usage: kipass-cli add <base.kdbx> <titre> [--username U] [--url U] [--notes N] [--password P | --generate] [--group chemin] [--keyfile <fichier>]")
        val path = args[0]; val title = args[1]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            // An explicit --password takes precedence over --generate; only when neither is given
            // is the user prompted, e.g. "--password x --generate" stores "x".
            val password = when {
                explicitPassword != null -> explicitPassword
                generate -> PasswordGenerator.generate(20)
                else -> String(SecureInput.readPassword("Mot de passe pour la nouvelle entrée: "))
            }
            // With createMissing false, the target group must already exist; the empty default
            // path names the root, as rmdir's refusal of an empty path shows.
            val group = CliShared.findGroup(db, groupPath, createMissing = false)
            val entry: KdbxEntry = group.addEntry(title, username, password)
            // The URL and notes are only assigned when non-empty, so omitted options leave
            // whatever addEntry set.
            if (url.isNotEmpty()) entry.url = url
            if (notes.isNotEmpty()) entry.notes = notes
            CliShared.save(db, path)
            println("Entrée créée: ${CliShared.displayPath(db, entry)}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    fun edit(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val newTitle = extractOption("--title", args)
        val newUsername = extractOption("--username", args)
        val newUrl = extractOption("--url", args)
        val newNotes = extractOption("--notes", args)
        val explicitPassword = extractOption("--password", args)
        val generate = args.remove("--generate")
        if (args.size < 2) fail("usage: kipass-cli edit <base.kdbx> <recherche> [--title T] [--username U] [--url U] [--notes N] [--password P | --generate] [--keyfile <fichier>]")
        // Fails before the file is opened when no change was requested, so nothing is saved for a
        // no-op edit.
        if (newTitle == null && newUsername == null && newUrl == null && newNotes == null &&
            explicitPassword == null && !generate) {
            fail("rien à modifier — précisez au moins --title, --username, --url, --notes, --password ou --generate")
        }
        val path = args[0]; val query = args[1]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val entry = CliShared.findEntry(db, query)
            // Each field changes only when its option was given; passing an empty string, such as
            // --url "", clears the field.
            newTitle?.let { entry.title = it }
            newUsername?.let { entry.username = it }
            newUrl?.let { entry.url = it }
            newNotes?.let { entry.notes = it }
            when {
                explicitPassword != null -> entry.password = explicitPassword
                generate -> entry.password = PasswordGenerator.generate(20)
            }
            CliShared.save(db, path)
            println("Entrée modifiée: ${CliShared.displayPath(db, entry)}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    fun rm(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val permanent = args.remove("--permanent")
        if (args.size < 2) fail("usage: kipass-cli rm <base.kdbx> <recherche> [--permanent] [--keyfile <fichier>]")
        val path = args[0]; val query = args[1]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val entry = CliShared.findEntry(db, query)
            // The label is computed before the move or delete so the message shows where the entry
            // was, not its recycle-bin location.
            val label = CliShared.displayPath(db, entry)
            if (permanent) db.permanentlyDelete(entry) else db.moveToRecycleBin(entry)
            CliShared.save(db, path)
            println(if (permanent) "Entrée supprimée définitivement: $label" else "Entrée déplacée dans la corbeille: $label")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    // ── Gestion des groupes ──

    fun mkdir(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 2) fail("usage: kipass-cli mkdir <base.kdbx> <chemin/du/groupe> [--keyfile <fichier>]")
        val path = args[0]; val groupPath = args[1]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            // With createMissing true, missing intermediate groups are created, and the same
            // message is printed if the group already existed.
            CliShared.findGroup(db, groupPath, createMissing = true)
            CliShared.save(db, path)
            println("Groupe créé: $groupPath")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    fun mv(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 3) fail("usage: kipass-cli mv <base.kdbx> <recherche> <groupe-destination> [--keyfile <fichier>]")
        val path = args[0]; val query = args[1]; val destPath = args[2]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val entry = CliShared.findEntry(db, query)
            // The origin path is captured before the move, since displayPath afterwards would show
            // the destination.
            val from = CliShared.displayPath(db, entry)
            val dest = CliShared.findGroup(db, destPath, createMissing = true)
            // Moves the single entry and no groups; the destination is created if missing.
            db.moveSubtree(listOf(entry), emptyList(), dest)
            CliShared.save(db, path)
            // The destination is printed from the argument text, with the empty root path shown as
            // "/".
            println("Déplacée: $from → ${destPath.ifEmpty { "/" }}/${entry.title}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    fun rmdir(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val permanent = args.remove("--permanent")
        if (args.size < 2) fail("usage: kipass-cli rmdir <base.kdbx> <chemin/du/groupe> [--permanent] [--keyfile <fichier>]")
        val path = args[0]; val groupPath = args[1]
        // Checked before opening the database, so the root is refused without reading the file.
        if (groupPath.isEmpty()) fail("impossible de supprimer le groupe racine")
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val group = CliShared.findGroup(db, groupPath, createMissing = false)
            if (permanent) db.permanentlyDelete(group) else db.moveToRecycleBin(group)
            CliShared.save(db, path)
            println(if (permanent) "Groupe supprimé définitivement: $groupPath" else "Groupe déplacé dans la corbeille: $groupPath")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }
}
