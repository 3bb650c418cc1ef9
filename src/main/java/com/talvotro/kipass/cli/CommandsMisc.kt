/*
 * Implements the miscellaneous kipass-cli subcommands: search, clipboard copy, database creation
 * and inspection, CSV export and import, and a security audit. Most commands copy their argument
 * list into a mutable list and pull named options out with extractOption before counting the
 * positional arguments that remain. They then open the database through CliShared.openDatabase and
 * send any exception message to fail. Only db-create and import write the file back, through
 * CliShared.save. The diceware command just forwards to Commands.generate, and no state is kept
 * between commands.
 */
package com.talvotro.kipass.cli

import com.talvotro.kipass.desktop.PasswordStrengthEvaluator
import com.talvotro.kipass.kdbx.CSVImport
import com.talvotro.kipass.kdbx.DatabaseExport
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.SecurityAudit
import com.talvotro.kipass.kdbx.allEntries

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection

/** Utilitaires (recherche globale, Diceware, presse-papiers). */
object CommandsMisc {

    /**
     * Recherche une entrée par terme sur l’ensemble des champs (titre,
     * identifiant, URL, remarques) et affiche tous les résultats avec leurs chemins.
     */
    fun search(argsIn: List<String>) {
        // The copy is mutable so extractOption can work on it, and the positional count is checked
        // only after --keyfile has been extracted.
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 2) fail("usage: kipass-cli search <base.kdbx> <terme> [--keyfile <fichier>]")
        val path = args[0]
        val term = args[1]
        try {
            val db = CliShared.openDatabase(path, keyfile)
            // An entry matches when any of the four fields contains the term as a case-insensitive
            // substring, so searching "mail" finds a URL "Gmail.com". An empty term matches every
            // entry, because every string contains the empty string.
            val results = db.allEntries().filter {
                it.title.contains(term, ignoreCase = true) ||
                    it.username.contains(term, ignoreCase = true) ||
                    it.url.contains(term, ignoreCase = true) ||
                    it.notes.contains(term, ignoreCase = true)
            }
            // Results are shown as display paths sorted as strings, so the output follows path
            // order rather than the order of entries in the database.
            if (results.isEmpty()) println("Aucune entrée ne correspond à « $term »")
            else results.map { CliShared.displayPath(db, it) }.sorted().forEach { println(it) }
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /** Alias de `generate --diceware`. */
    fun diceware(argsIn: List<String>) = Commands.generate(argsIn + listOf("--diceware"))

    /**
     * Copie un attribut d'une entrée dans le presse-papiers système, avec
     * effacement automatique après un délai.
     */
    fun clip(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        // The password is copied when neither -a nor --attribute is given.
        val attribute = extractOption("-a", args) ?: extractOption("--attribute", args) ?: "password"
        // A non-numeric or missing value gives null, so the clipboard is then never cleared.
        val timeout = extractOption("--timeout", args)?.toIntOrNull()
        if (args.size < 2) {
            fail("usage: kipass-cli clip <base.kdbx> <recherche> [-a password|username|url|notes] [--timeout secondes] [--keyfile <fichier>]")
        }

        try {
            val db = CliShared.openDatabase(args[0], keyfile)
            val entry = CliShared.findEntry(db, args[1])
            val value = when (attribute) {
                "password" -> entry.password
                "username" -> entry.username
                "url" -> entry.url
                "notes" -> entry.notes
                else -> fail("attribut inconnu « $attribute » (password, username, url, notes)")
            }

            // The system clipboard is reached through AWT, so any exception raised here ends in
            // the catch block below and is reported through fail.
            val clipboard = Toolkit.getDefaultToolkit().systemClipboard
            clipboard.setContents(StringSelection(value), null)
            println("Copié dans le presse-papiers: $attribute de ${CliShared.displayPath(db, entry)}")

            if (timeout != null && timeout > 0) {
                println("Effacement dans ${timeout}s...")
                // The multiplication is done in Long, so 5 gives 5000 ms and large second counts
                // cannot overflow Int. The call blocks the command for the whole delay.
                Thread.sleep(timeout * 1000L)
                // N'efface que si le contenu n'a pas changé entre-temps (l'utilisateur n'a pas
                // recopié autre chose).
                val current = runCatching { clipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
                // If the clipboard now holds non-text data, getData throws, runCatching turns that
                // into null, and null never equals the copied value, so nothing is erased.
                if (current == value) {
                    // Clearing puts an empty string on the clipboard in place of the secret.
                    clipboard.setContents(StringSelection(""), null)
                    println("Presse-papiers effacé.")
                }
            }
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * Crée une nouvelle base KDBX vide.
     *
     * ```
     * kipass-cli db-create <base.kdbx> [--cipher aes256|chacha20|twofish] [--kdf argon2id|argon2d|aeskdf] [--keyfile <fichier>]
     * ```
     */
    fun dbCreate(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val cipherRaw = extractOption("--cipher", args) ?: "aes256"
        val kdfRaw = extractOption("--kdf", args) ?: "argon2id"
        // Only the first argument left after option extraction is used as the path, and any extra
        // arguments are ignored.
        val path = args.firstOrNull()
            ?: fail("usage: kipass-cli db-create <base.kdbx> [--cipher aes256|chacha20|twofish] [--kdf argon2id|argon2d|aeskdf] [--keyfile <fichier>]")
        // The check runs before any prompt, so an existing file is never overwritten and the user
        // types no password for nothing.
        if (java.io.File(path).exists()) fail("le fichier « $path » existe déjà — choisissez un autre chemin")

        // Without options the base uses AES-256 with Argon2id; an unknown name stops the command
        // before the password prompts.
        val cipher = when (cipherRaw) {
            "aes256" -> KdbxDatabase.CipherOption.AES256
            "chacha20" -> KdbxDatabase.CipherOption.CHACHA20
            "twofish" -> KdbxDatabase.CipherOption.TWOFISH
            else -> fail("cipher inconnu « $cipherRaw » (aes256, chacha20, twofish)")
        }
        val kdf = when (kdfRaw) {
            "argon2id" -> KdbxDatabase.KdfOption.ARGON2ID
            "argon2d" -> KdbxDatabase.KdfOption.ARGON2D
            "aeskdf" -> KdbxDatabase.KdfOption.AESKDF
            else -> fail("KDF inconnue « $kdfRaw » (argon2id, argon2d, aeskdf)")
        }

        // Both reads happen outside the try, and the finally below zeroes these arrays whether
        // creation succeeds or fails.
        val password = SecureInput.readPassword("Nouveau mot de passe maître: ")
        val confirm = SecureInput.readPassword("Confirmez le mot de passe maître: ")
        try {
            if (!password.contentEquals(confirm)) fail("les mots de passe ne correspondent pas")
            // An empty password is accepted only when a keyfile is given; with neither, the base
            // would have no key.
            if (password.isEmpty() && keyfile == null) fail("un mot de passe maître ou un fichier-clé est requis")

            // An empty password becomes null, so a keyfile-only base carries no empty-password
            // component.
            val credentials = KdbxCredentials(
                password = if (password.isEmpty()) null else password,
                keyFileData = keyfile?.let { java.io.File(it).readBytes() },
            )
            try {
                val db = KdbxDatabase.create(
                    name = java.io.File(path).name,
                    credentials = credentials,
                    cipher = cipher,
                    kdf = kdf,
                )
                CliShared.save(db, path)
                println("Base créée: $path")
            } finally {
                // The inner finally wipes the credentials even when create or save throws, before
                // the outer catch reports the error.
                credentials.wipe()
            }
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        } finally {
            password.fill('\u0000')
            confirm.fill('\u0000')
        }
    }

    /**
     * Affiche des métadonnées sur une base KDBX (version, cipher, KDF, statistiques).
     */
    fun dbInfo(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val path = args.firstOrNull()
            ?: fail("usage: kipass-cli db-info <base.kdbx> [--keyfile <fichier>]")
        try {
            val db = CliShared.openDatabase(path, keyfile)
            println("Nom:              ${db.databaseName}")
            println("Version KDBX:     ${db.getVersion()}")
            println("Chiffrement:      ${db.getCipherName()}")
            println("Dérivation (KDF): ${db.getKdfName()}")
            // The memory and iteration lines print only when the database reports those values;
            // each is nullable and skipped when null.
            db.kdfMemoryMiB?.let { println("  Mémoire Argon2: $it MiB") }
            db.kdfIterations?.let { println("  Itérations:     $it") }
            println("Entrées:          ${db.allEntries().size}")
            println("Groupes:          ${db.allGroupsWithPaths().size}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * Exporte une base KDBX en CSV.
     */
    fun export(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        if (args.size < 2) fail("usage: kipass-cli export <base.kdbx> <sortie.csv> [--keyfile <fichier>]")
        // The warning goes to stderr before the database is opened, so it appears even if opening
        // fails and stays out of redirected stdout.
        System.err.println("Attention: l'export CSV n'est PAS chiffré — les mots de passe seront en clair dans ${args[1]}.")
        try {
            val db = CliShared.openDatabase(args[0], keyfile)
            val csv = DatabaseExport.csv(db.rootGroup)
            // File.writeText replaces any existing file at the output path without asking.
            java.io.File(args[1]).writeText(csv, Charsets.UTF_8)
            println("Exporté vers ${args[1]}")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * Importe un CSV dans une base KDBX.
     */
    fun importCsv(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        // Without --group an empty path is passed to findGroup.
        val groupPath = extractOption("--group", args) ?: ""
        if (args.size < 2) fail("usage: kipass-cli import <base.kdbx> <entrée.csv> [--group chemin] [--keyfile <fichier>]")
        try {
            val db = CliShared.openDatabase(args[0], keyfile)
            val csv = java.io.File(args[1]).readText(Charsets.UTF_8)
            // createMissing = true creates the target group when it does not exist yet.
            val target = CliShared.findGroup(db, groupPath, createMissing = true)
            val result = CSVImport.importCsv(csv, target)
            // The updated database is saved over the same file it was opened from, after the
            // import has filled the target group.
            CliShared.save(db, args[0])
            println("Importé ${result.imported} entrée(s), ${result.skipped} ignorée(s).")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }

    /**
     * Audit de sécurité : mots de passe faibles, réutilisés, anciens, URL HTTP, etc.
     */
    fun analyze(argsIn: List<String>) {
        val args = argsIn.toMutableList()
        val keyfile = extractOption("--keyfile", args)
        val path = args.firstOrNull() ?: fail("usage: kipass-cli analyze <base.kdbx> [--keyfile <fichier>]")
        try {
            val db = CliShared.openDatabase(path, keyfile)
            val root = db.rootGroup
            // The recycle bin UUID is null when getRecycleBin returns null. Only the three
            // SecurityAudit checks receive it, while the weak and reused checks scan every entry
            // returned by allEntries.
            val recycleBin = db.getRecycleBin()?.uuid

            // Faibles (score PasswordStrengthEvaluator < 2)
            val weak = db.allEntries().filter { it.password.isNotEmpty() &&
                PasswordStrengthEvaluator.evaluate(it.password) < 2 }

            // Réutilisés
            val duplicates = db.allEntries().filter { it.password.isNotEmpty() }
                .groupBy { it.password }.filter { it.value.size > 1 }

            // The parameter is named here and passed by position in the next two calls; all three
            // get the same root and bin UUID.
            val stale = SecurityAudit.stalePasswords(root, recycleBinUuid = recycleBin)
            val insecure = SecurityAudit.insecureUrls(root, recycleBin)
            val nometa = SecurityAudit.missingTwoFactor(root, recycleBin)

            // report prints nothing for an empty list, so only categories with findings appear.
            fun report(title: String, list: List<KdbxEntry>) {
                if (list.isEmpty()) return
                println("$title (${list.size}):")
                list.forEach { println("  - ${CliShared.displayPath(db, it)}") }
            }

            report("Mots de passe faibles", weak)
            // Reuse groups entries by exact, case-sensitive password, with empty passwords left
            // out. If three entries share one password and two share another, the header shows 5
            // and two lines follow, one per shared password.
            if (duplicates.isNotEmpty()) {
                val count = duplicates.values.sumOf { it.size }
                println("Mots de passe réutilisés ($count):")
                duplicates.values.forEach { group ->
                    println("  - " + group.joinToString(", ") { CliShared.displayPath(db, it) })
                }
            }
            report("Mots de passe anciens (>1 an)", stale)
            report("URL non sécurisées (http://)", insecure)
            report("Sans authentification à deux facteurs", nometa)

            // The all-clear message prints only when all five categories are empty.
            if (weak.isEmpty() && duplicates.isEmpty() && stale.isEmpty() &&
                insecure.isEmpty() && nometa.isEmpty()) println("Rien à signaler.")
        } catch (e: Exception) {
            fail(e.message ?: e.toString())
        }
    }
}
