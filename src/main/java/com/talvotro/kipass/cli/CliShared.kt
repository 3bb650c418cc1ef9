package com.talvotro.kipass.cli

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal object CliShared {

    /** Lit une base .kdbx et son mot de passe maître (jamais en argument d'argv). */
    fun openDatabase(path: String, keyfilePath: String? = null, prompt: String? = null): KdbxDatabase {
        val data = File(path).readBytes()
        val keyfile = keyfilePath?.let { File(it).readBytes() }
        val password = SecureInput.readPassword(prompt ?: "Mot de passe maître pour $path: ")
        val credentials = KdbxCredentials(password = password.takeIf { it.isNotEmpty() }, keyFileData = keyfile)
        try {
            return KdbxDatabase.load(data, credentials)
        } finally {
            // Credentials are wiped whether loading succeeds or throws, e.g. on a wrong password.
            credentials.wipe()
        }
    }

    /** Écriture via un fichier temporaire puis un déplacement (atomique si possible). */
    fun writeAtomically(bytes: ByteArray, path: String) {
        var target = File(path).toPath().toAbsolutePath()
        if (Files.exists(target)) {
            // Suivre les liens symboliques pour remplacer le fichier réel.
            target = target.toRealPath()
        }
        // The temp file sits in the target's own directory so the move stays on one file system
        // and can be atomic.
        val tmp = Files.createTempFile(target.parent, ".${target.fileName}", ".tmp")
        try {
            Files.write(tmp, bytes)
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            } catch (_: AtomicMoveNotSupportedException) {
                // Fallback: the target is still replaced, but a reader may briefly see a partial
                // state.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists, so this only removes a
            // leftover when writing or moving failed.
            Files.deleteIfExists(tmp)
        }
    }

    /** Sérialise la base et l'écrit atomiquement sur disque. */
    fun save(db: KdbxDatabase, path: String) {
        writeAtomically(db.serialize(), path)
    }

    /** Chemin affichable d'une entrée, p. ex. « Banque/Web/Titre ». */
    fun displayPath(db: KdbxDatabase, entry: KdbxEntry): String {
        val group = db.groupPath(entry).joinToString("/")
        return if (group.isEmpty()) entry.title else "$group/${entry.title}"
    }

    /**
     * Résout une entrée par UUID exact ou par fragment de titre (insensible à la casse).
     * Un fragment ambigu est une erreur, jamais un choix silencieux.
     */
    fun findEntry(db: KdbxDatabase, query: String): KdbxEntry {
        val matches = db.allEntries().filter {
            it.uuid == query || it.title.contains(query, ignoreCase = true)
        }
        if (matches.size > 1) {
            val exact = matches.filter {
                it.uuid == query || it.title.equals(query, ignoreCase = true)
            }
            // An exact title or UUID match wins over fragments: with "Mail" and "Mail pro", "mail"
            // picks "Mail".
            if (exact.size == 1) return exact[0]
            fail(
                "« $query » est ambigu — ${matches.size} entrées correspondent:\n" +
                    matches.joinToString("\n") { "  - ${displayPath(db, it)}" },
            )
        }
        // Zero matches is an error; exactly one match is returned even when it is only a fragment.
        return matches.firstOrNull() ?: fail("aucune entrée ne correspond à « $query »")
    }

    /**
     * Suit un chemin de groupes (« A/B/C ») depuis la racine. Avec [createMissing],
     * les groupes manquants sont créés (mkdir -p) ; sinon leur absence est une erreur.
     */
    fun findGroup(db: KdbxDatabase, path: String, createMissing: Boolean): KdbxGroup {
        var group = db.rootGroup
        // Empty segments are dropped, so "/A//B/" walks A then B, and an empty path returns the
        // root.
        for (name in path.split("/").filter { it.isNotEmpty() }) {
            // Group names compare case-insensitively; the first subgroup matching wins.
            group = group.subgroups.firstOrNull { it.name.equals(name, ignoreCase = true) }
                ?: if (createMissing) group.addGroup(name)
                else fail("groupe introuvable: « $path » ($name n'existe pas)")
        }
        return group
    }
}
