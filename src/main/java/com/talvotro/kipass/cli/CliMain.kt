/*
 * Entry point of the command-line tool: `main` takes the first argument as a command name and
 * hands the remaining arguments, as a mutable list, to a handler on `Commands`, `CommandsMisc`,
 * `CommandsWrite` or `CommandsAttachments`. Help text for every command comes from the
 * `commandInfos` table, which feeds both the grouped overview and the per-command help.
 * `extractOption` lets handlers pull `--name value` pairs out of that shared list. `fail` writes
 * to stderr and ends the process with status 1.
 */
package com.talvotro.kipass.cli

import kotlin.system.exitProcess

/**
 * Each entry holds the command name, its usage line and its description. Help lookups match the
 * name exactly, so a new command needs an entry here, a branch in `main` and, except for
 * `attachment-*` names, a place in one of the lists in `printUsage`.
 */
internal val commandInfos: List<CommandInfo> = listOf(
    CommandInfo("ls", "kipass-cli ls <base.kdbx> [--keyfile <fichier>]", "Liste toutes les entrées de la base, avec leur chemin de groupe."),
    CommandInfo("show", "kipass-cli show <base.kdbx> <recherche> [-a password|username|url|notes|title] [--keyfile <fichier>]", "Affiche une entrée (titre/utilisateur/URL par défaut). Avec -a, n'affiche qu'un seul champ — utilisez -a password pour révéler le mot de passe."),
    CommandInfo("search", "kipass-cli search <base.kdbx> <terme> [--keyfile <fichier>]", "Liste toutes les entrées dont le titre, l'utilisateur, l'URL ou les notes contiennent <terme>, sans en révéler le contenu."),
    CommandInfo("add", "kipass-cli add <base.kdbx> <titre> [--username U] [--url U] [--notes N] [--password P | --generate] [--group chemin] [--keyfile <fichier>]", "Crée une nouvelle entrée. Sans --password ni --generate, le mot de passe est demandé de façon interactive."),
    CommandInfo("edit", "kipass-cli edit <base.kdbx> <recherche> [--title T] [--username U] [--url U] [--notes N] [--password P | --generate] [--keyfile <fichier>]", "Modifie une entrée existante — seuls les champs précisés sont changés."),
    CommandInfo("rm", "kipass-cli rm <base.kdbx> <recherche> [--permanent] [--keyfile <fichier>]", "Déplace une entrée dans la corbeille (ou la supprime définitivement avec --permanent)."),
    CommandInfo("mkdir", "kipass-cli mkdir <base.kdbx> <chemin/du/groupe> [--keyfile <fichier>]", "Crée un groupe (et les groupes intermédiaires manquants du chemin, comme mkdir -p)."),
    CommandInfo("mv", "kipass-cli mv <base.kdbx> <recherche> <groupe-destination> [--keyfile <fichier>]", "Déplace une entrée vers un autre groupe (créé automatiquement s'il n'existe pas encore)."),
    CommandInfo("rmdir", "kipass-cli rmdir <base.kdbx> <chemin/du/groupe> [--permanent] [--keyfile <fichier>]", "Déplace un groupe (et son contenu) dans la corbeille, ou le supprime définitivement avec --permanent."),
    CommandInfo("attachment-export", "kipass-cli attachment-export <base.kdbx> <recherche> <nom> <fichier-sortie> [--keyfile <fichier>]", "Écrit une pièce jointe d'une entrée dans un fichier local."),
    CommandInfo("attachment-import", "kipass-cli attachment-import <base.kdbx> <recherche> <nom> <fichier-entrée> [--keyfile <fichier>]", "Ajoute (ou remplace) une pièce jointe sur une entrée à partir d'un fichier local."),
    CommandInfo("attachment-rm", "kipass-cli attachment-rm <base.kdbx> <recherche> <nom> [--keyfile <fichier>]", "Supprime une pièce jointe d'une entrée."),
    CommandInfo("clip", "kipass-cli clip <base.kdbx> <recherche> [-a password|username|url|notes] [--timeout secondes] [--keyfile <fichier>]", "Copie un champ dans le presse-papiers. Avec --timeout, efface le presse-papiers après N secondes si son contenu n'a pas changé entretemps."),
    CommandInfo("generate", "kipass-cli generate [--diceware] [--length N] [--words N] [--language fr|en|...]", "Génère un mot de passe aléatoire, ou une phrase secrète Diceware avec --diceware. Ne touche à aucune base."),
    CommandInfo("diceware", "kipass-cli diceware [--words N] [--language fr|en|...]", "Alias de « generate --diceware », pour la parité de nom avec keepassxc-cli."),
    CommandInfo("estimate", "kipass-cli estimate [mot-de-passe]", "Évalue la solidité d'un mot de passe (score 0 à 4). Sans argument, le mot de passe est demandé de façon interactive — plus sûr, puisqu'un argument peut rester dans l'historique du shell."),
    CommandInfo("analyze", "kipass-cli analyze <base.kdbx> [--keyfile <fichier>]", "Audit hors-ligne de la base: mots de passe faibles, réutilisés ou anciens, URL non sécurisées, entrées sans authentification à deux facteurs."),
    CommandInfo("merge", "kipass-cli merge <base.kdbx> <autre.kdbx> [--dry-run] [--keyfile <fichier>]", "Fusionne <autre.kdbx> dans <base.kdbx> (même mot de passe pour les deux). Avec --dry-run, affiche juste ce que ferait la fusion, sans rien écrire."),
    CommandInfo("db-create", "kipass-cli db-create <base.kdbx> [--cipher aes256|chacha20|twofish] [--kdf argon2id|argon2d|aeskdf] [--keyfile <fichier>]", "Crée une nouvelle base vide. Le nouveau mot de passe maître est demandé deux fois (confirmation)."),
    CommandInfo("db-info", "kipass-cli db-info <base.kdbx> [--keyfile <fichier>]", "Affiche la version KDBX, le chiffrement, la dérivation de clé, et le nombre d'entrées/groupes."),
    CommandInfo("export", "kipass-cli export <base.kdbx> <sortie.csv> [--keyfile <fichier>]", "Exporte toute la base en CSV. Attention: le fichier exporté n'est PAS chiffré."),
    CommandInfo("import", "kipass-cli import <base.kdbx> <entrée.csv> [--group chemin] [--keyfile <fichier>]", "Importe des entrées depuis un fichier CSV dans le groupe indiqué (racine par défaut)."),
)

// Removes the option and its value from args and returns the value, or null if absent.
fun extractOption(name: String, args: MutableList<String>): String? {
    val idx = args.indexOf(name)
    // Null is returned both when the option is absent and when it is the last argument with no
    // value; in that second case the flag stays in the list. Only the first occurrence is handled,
    // so a repeated option leaves later copies behind.
    if (idx < 0 || idx + 1 >= args.size) return null
    // Example: for ["base.kdbx", "--keyfile", "k.key"], idx is 1 and the value is "k.key"; after
    // both removals the list is ["base.kdbx"].
    val value = args[idx + 1]
    // The value is removed before the option name so that index idx still points at the name.
    // Removing idx first would shift the value down to idx, and the second call would then remove
    // the wrong element.
    args.removeAt(idx + 1)
    args.removeAt(idx)
    return value
}

/**
 * The `Nothing` return type lets callers use `fail` on the right side of an elvis expression, as
 * `printCommandHelp` does.
 */
fun fail(message: String): Nothing {
    System.err.println(message)
    exitProcess(1)
}

fun printUsage() {
    println("kipass-cli — outil en ligne de commande pour les bases .kdbx (locales, sans compte)\n")
    println("Le mot de passe maître est toujours demandé de façon interactive, jamais en argument.")
    println("Utilisez « kipass-cli help <commande> » pour le détail d'une commande.\n")
    println("Consultation:")
    printGroup(listOf("ls", "show", "search", "estimate", "analyze", "db-info"))
    println("\nModification:")
    printGroup(listOf("add", "edit", "rm", "mkdir", "mv", "rmdir", "merge"))
    println("\nPièces jointes:")
    // This group is built from the name prefix, so any `attachment-*` entry added to the table
    // shows up here automatically. The other groups are fixed lists.
    printGroup(commandInfos.filter { it.name.startsWith("attachment-") }.map { it.name })
    println("\nMots de passe et presse-papiers:")
    printGroup(listOf("generate", "diceware", "clip"))
    println("\nBase de données et échange de fichiers:")
    printGroup(listOf("db-create", "export", "import"))
}

private fun printGroup(names: List<String>) {
    names.forEach { name ->
        val info = commandInfos.first { it.name == name }
        // `padEnd(18)` aligns the descriptions in a column. The longest name, "attachment-export",
        // has 17 characters, so every name gets at least one pad character plus the separating
        // space.
        println("  " + info.name.padEnd(18) + " " + info.description)
    }
}

fun printCommandHelp(name: String) {
    // An unknown name ends the process through `fail` with status 1 instead of returning.
    val info = commandInfos.firstOrNull { it.name == name }
        ?: fail("commande inconnue « $name » — voir « kipass-cli help »")
    println(info.name)
    // The dash line has the same length as the name, so it underlines the heading exactly.
    println("-".repeat(info.name.length))
    println(info.description)
    println("\nUsage: ${info.usage}")
}

fun main(args: Array<String>) {
    // With no arguments the usage is printed and the process exits with status 1, while `help`
    // with no arguments prints the same text and returns normally.
    if (args.isEmpty()) {
        printUsage()
        exitProcess(1)
    }
    val command = args[0]
    // The command word is dropped, and the rest is made mutable so handlers can shrink it with
    // `extractOption` before reading positional arguments.
    val rest = args.drop(1).toMutableList()
    when (command) {
        "ls" -> Commands.ls(rest)
        "show" -> Commands.show(rest)
        "estimate" -> Commands.estimate(rest)
        "merge" -> Commands.merge(rest)
        "clip" -> CommandsMisc.clip(rest)
        "add" -> CommandsWrite.add(rest)
        "edit" -> CommandsWrite.edit(rest)
        "rm" -> CommandsWrite.rm(rest)
        "mkdir" -> CommandsWrite.mkdir(rest)
        "mv" -> CommandsWrite.mv(rest)
        "rmdir" -> CommandsWrite.rmdir(rest)
        "attachment-export" -> CommandsAttachments.attachmentExport(rest)
        "attachment-import" -> CommandsAttachments.attachmentImport(rest)
        "attachment-rm" -> CommandsAttachments.attachmentRm(rest)
        "generate" -> Commands.generate(rest)
        "db-create" -> CommandsMisc.dbCreate(rest)
        "db-info" -> CommandsMisc.dbInfo(rest)
        "export" -> CommandsMisc.export(rest)
        "import" -> CommandsMisc.importCsv(rest)
        "search" -> CommandsMisc.search(rest)
        "analyze" -> CommandsMisc.analyze(rest)
        "diceware" -> CommandsMisc.diceware(rest)
        "help", "--help", "-h" -> {
            // For "help ls", rest is ["ls"], so the detailed help for `ls` is printed; any further
            // arguments are ignored.
            if (rest.isNotEmpty()) printCommandHelp(rest[0]) else printUsage()
        }
        else -> {
            // The error goes to stderr while the usage that follows goes to stdout, and the
            // process then exits with status 1.
            System.err.println("kipass-cli: commande inconnue « $command »\n")
            printUsage()
            exitProcess(1)
        }
    }
}
