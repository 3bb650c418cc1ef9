package com.talvotro.kipass.cli

import com.talvotro.kipass.desktop.Diceware
import com.talvotro.kipass.desktop.DicewareLanguage
import com.talvotro.kipass.desktop.PasswordGenerator
import com.talvotro.kipass.desktop.PasswordStrengthEvaluator
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.MergeChange
import com.talvotro.kipass.kdbx.allEntries
import com.talvotro.kipass.kdbx.diff
import java.io.File

/** Implémentations des sous-commandes CLI. */
internal object Commands {

    /**
     * The database and keyfile are read before the prompt, so a missing file fails without asking
     * for the password.
     */
    private fun openDatabase(path: String, keyfilePath: String?): KdbxDatabase {
        val fileBytes = File(path).readBytes()
        val keyfileBytes = keyfilePath?.let { File(it).readBytes() }
        val password = SecureInput.readPassword("Mot de passe maître pour $path: ")
        val credentials = KdbxCredentials(password.takeIf { it.isNotEmpty() }, keyfileBytes)
        // The credentials are wiped in finally, whether loading succeeds or throws, so the
        // password does not outlive this call.
        try {
            return KdbxDatabase.load(fileBytes, credentials)
        } finally {
            credentials.wipe()
        }
    }

    private fun displayPath(db: KdbxDatabase, entry: KdbxEntry): String {
        val group = db.groupPath(entry).joinToString("/")
        return if (group.isEmpty()) entry.title else "$group/${entry.title}"
    }

    /** Liste le chemin d'affichage de chaque entrée, une par ligne, en ordre trié. */
    fun ls(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        // extractOption runs first and removes the option, so the first remaining argument is the
        // database path.
        val path = args.firstOrNull() ?: fail("usage: kipass-cli ls <base.kdbx> [--keyfile <fichier>]")
        try {
            val db = openDatabase(path, keyfile)
            allEntries(db).map { displayPath(db, it) }.sorted().forEach { println(it) }
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * Affiche les champs de la première entrée dont le titre ou l'UUID correspond à la recherche,
     * ou le seul attribut demandé par `-a <attribut>` (mot de passe masqué par défaut). Toute
     * exception est convertie en message d'erreur CLI.
     */
    fun show(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        // If both "-a" and "--attribute" are given, "-a" wins and "--attribute" is never read.
        val attribute = extractOption("-a", args) ?: extractOption("--attribute", args)
        if (args.size < 2) {
            fail("usage: kipass-cli show <base.kdbx> <recherche> [-a password|username|url|notes|title] [--keyfile <fichier>]")
        }
        val path = args[0]
        val query = args[1]
        try {
            val db = openDatabase(path, keyfile)
            // The title matches as a case-insensitive substring, but the UUID only matches
            // exactly, so part of a UUID finds nothing.
            val matches = allEntries(db).filter { it.title.contains(query, ignoreCase = true) || it.uuid == query }
            val entry = matches.firstOrNull() ?: fail("aucune entrée ne correspond à « $query »")
            // The note about several matches goes to stderr, so stdout stays limited to the
            // requested output, for example a single attribute piped to another program.
            if (matches.size > 1) {
                System.err.println("(${matches.size} entrées correspondent, affichage de la première: ${displayPath(db, entry)})")
            }
            if (attribute != null) {
                println(
                    when (attribute) {
                        "password" -> entry.password
                        "username" -> entry.username
                        "url" -> entry.url
                        "notes" -> entry.notes
                        "title" -> entry.title
                        else -> fail("attribut inconnu « $attribute » (password, username, url, notes, title)")
                    },
                )
            } else {
                println("Titre:        ${entry.title}")
                println("Utilisateur:  ${entry.username}")
                println("URL:          ${entry.url}")
                if (entry.notes.isNotEmpty()) println("Notes:        ${entry.notes}")
                // The password is only printed when it is asked for explicitly with -a password.
                println("(mot de passe masqué — utilisez -a password pour l'afficher)")
            }
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * Génère un mot de passe aléatoire (`--length`, 20 par défaut) ou une phrase Diceware
     * (`--diceware`, `--words`, `--language`), affiché sur stdout.
     */
    fun generate(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        // "--diceware" is a flag with no value, so it is removed before the options that take
        // values are extracted.
        val useDiceware = args.remove("--diceware")
        // A missing or non-numeric value falls back to the default: "--length abc" gives 20, and
        // "--words x" gives 5.
        val length = extractOption("--length", args)?.toIntOrNull() ?: 20
        val words = extractOption("--words", args)?.toIntOrNull() ?: 5
        val lang = extractOption("--language", args) ?: "en"

        if (useDiceware) {
            // "--length" is ignored in Diceware mode, and "--words" and "--language" are ignored
            // otherwise.
            println(Diceware.generate(words, language = DicewareLanguage.byCode(lang)))
        } else {
            println(PasswordGenerator.generate(length))
        }
    }

    /**
     * Estime la force d'un mot de passe (0 à 4).
     *
     * Le mot de passe est lu de façon masquée s'il n'est pas passé en argument ; s'il est passé sur
     * la ligne de commande (il pourrait rester dans l'historique du shell), l'utilisateur est averti.
     */
    fun estimate(argsIn: List<String>) {
        val passphrase: String = if (argsIn.isNotEmpty()) {
            System.err.println("Attention: un mot de passe passé en argument peut rester dans l'historique du shell.")
            argsIn[0]
        } else {
            // The char array from readPassword is copied into a String, because the evaluator
            // takes a String.
            String(SecureInput.readPassword("Mot de passe à évaluer: "))
        }
        val score = PasswordStrengthEvaluator.evaluate(passphrase)
        val labels = listOf("très faible", "faible", "correct", "bon", "fort")
        // coerceIn keeps the label index within 0..4, even if the score falls outside that range.
        println("Score: $score/4 (${labels[score.coerceIn(0, 4)]})")
    }

    /**
     * Fusionne `<autre.kdbx>` dans `<base.kdbx>`, les deux bases étant ouvertes avec le même mot de
     * passe maître (et le fichier clé éventuel).
     *
     * Avec `--dry-run`, affiche seulement le [diff] par type de changement, sans rien écrire. Sinon,
     * applique [com.talvotro.kipass.kdbx.merge], réécrit `<base.kdbx>` via [CliShared.writeAtomically]
     * et affiche le résumé, y compris les conflits de champ résolus par horodatage (la version la
     * plus récente l'emporte). L'autre base n'est jamais écrite.
     */
    fun merge(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val dryRun = args.remove("--dry-run")
        if (args.size < 2) fail("usage: kipass-cli merge <base.kdbx> <autre.kdbx> [--dry-run] [--keyfile <fichier>]")
        val localPath = args[0]
        val otherPath = args[1]
        try {
            // A single prompt serves both bases, so "other" must open with the same password and
            // keyfile as "base".
            val password = SecureInput.readPassword("Mot de passe maître (utilisé pour les deux bases): ")
            // This shadows the keyfile path with its bytes. From here on, "keyfile" means the
            // content.
            val keyfile = keyfile?.let { File(it).readBytes() }
            val shared = KdbxCredentials(password.takeIf { it.isNotEmpty() }, keyfile)
            try {
                val local = KdbxDatabase.load(File(localPath).readBytes(), shared)
                // Both bases are loaded before anything is compared or written, so a bad password
                // on either base leaves "base" untouched.
                val incoming = KdbxDatabase.load(File(otherPath).readBytes(), shared)
                if (dryRun) {
                    val d = diff(local, incoming)
                    if (d.isEmpty) {
                        println("Aucune différence.")
                    } else {
                        // This fixed order sets the order of the dry-run sections. Empty
                        // categories are skipped.
                        for (change in listOf(MergeChange.ADDED, MergeChange.INCOMING, MergeChange.LOCAL_KEPT, MergeChange.DELETED)) {
                            val entries = d.of(change)
                            if (entries.isEmpty()) continue
                            println("${label(change)} (${entries.size}):")
                            for (e in entries) println("  - ${e.title}")
                        }
                    }
                } else {
                    // merge updates "local" in place, so local.serialize() below already includes
                    // the incoming changes.
                    val summary = com.talvotro.kipass.kdbx.merge(local, incoming)
                    // Atomic replace of the local base file.
                    CliShared.writeAtomically(local.serialize(), localPath)
                    println(
                        "Fusion terminée dans $localPath: +${summary.added} entrée(s), " +
                            "${summary.updated} mise(s) à jour, +${summary.addedGroups} groupe(s), " +
                            "${summary.deleted} suppression(s).",
                    )
                    if (summary.conflicts.isNotEmpty()) {
                        println("\u26A0\uFE0E ${summary.conflicts.size} conflit(s) de champ résolu(s) par horodatage (la version la plus récente l'emporte):")
                        for (c in summary.conflicts) println("  - ${c.entry}: ${c.key}")
                    }
                }
            } finally {
                // The shared credentials are wiped only after both loads and the write have
                // finished, because the loads reuse them.
                shared.wipe()
            }
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * The when has no else branch, so adding a MergeChange value forces a new label here.
     */
    private fun label(change: MergeChange): String =
        when (change) {
            MergeChange.ADDED -> "Nouvelles entrées (viendraient de l'autre base)"
            MergeChange.INCOMING -> "Entrées qui seraient mises à jour (l'autre base est plus récente)"
            MergeChange.LOCAL_KEPT -> "Entrées conservées telles quelles (locales plus récentes)"
            MergeChange.DELETED -> "Entrées qui seraient supprimées (supprimées côté autre base)"
        }
}
