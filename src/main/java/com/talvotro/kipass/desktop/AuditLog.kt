package com.talvotro.kipass.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.EnumSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Service de journ\u00e9al d'audit LOCAL (pas de t\u00e9l\u00e9m\u00e9trie r\u00e9seau).
 *
 *  - \u00e9v\u00e9nements : qui a ouvert une base, consult\u00e9 une fiche, r\u00e9v\u00e9l\u00e9 un mot de passe, copi\u00e9, import\u00e9,
 *    export\u00e9, fusionn\u00e9, etc.
 *  - **append-only** : aucune \u00e9dition unitaire autoris\u00e9e.
 *  - **chainage SHA-256** : chaque \u00e9v\u00e9nement porte le hash de haute cha\u00eene (prev + date + kind
 *    + base + entry + detail + entryId). Toute \u00e9dition/suppression d'une entr\u00e9e ou r\u00e9ordonnancement
 *    casse la cha\u00eene \u2192 [verifyIntegrity] retourne BROKEN.
 *
 * Ancre d'int\u00e9grit\u00e9 : le dernier hash (tip) est \u00e9galement \u00e9crit via
 * [AuditAnchor]. Une cha\u00eene valide internement mais d\u00e9faisant le tip de l'ancre (troncature honn\u00eate)
 * est d\u00e9tect\u00e9e par l'ancre \u2192 BROKEN.
 */
object AuditLog {
    // kinds
    const val BASE_OPENED = "baseOpened"
    const val ENTRY_VIEWED = "entryViewed"
    const val PASSWORD_REVEALED = "passwordRevealed"
    const val COPIED = "copied"
    const val DELETED = "deleted"
    const val MOVED = "moved"
    const val IMPORTED = "imported"
    const val EXPORTED = "exported"
    const val MERGED = "merged"
    const val ATTACHMENT_VIEWED = "attachmentViewed"
    const val ATTACHMENT_EXPORTED = "attachmentExported"
    const val ATTACHMENT_RENAMED = "attachmentRenamed"
    const val QR_DISPLAYED = "qrDisplayed"
    const val PRINTED = "printed"
    const val AUTO_TYPED = "autoTyped"

    private const val RETENTION_MS = 90L * 24 * 60 * 60 * 1000

    /** Chaîne initiale : hash de 64 zéros. Le premier événement utilise `prevHash = GENESIS_HASH`. */
    const val GENESIS_HASH = "0000000000000000000000000000000000000000000000000000000000000000"

    /** ~/.kipass/audit-log.json (ou %LOCALAPPDATA%\Kipass\audit-log.json sous Windows). */
    internal val file: File by lazy {
        // A missing os.name gives an empty string, so the non-Windows directory is used.
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val dir = if (os.contains("win")) {
            val local = System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Local"
            File(local, "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }.also { it.mkdirs() }
        File(dir, "audit-log.json")
    }

    private var cache: MutableList<AuditEvent>? = null

    /**
     * Hash de la dernière entrée pour laquelle l'ancre n'a pas pu être écrite.
     * Null = ancre à jour. Permet à [verifyIntegrity] de réécrire une ancre en retard
     * au lieu de conclure à BROKEN.
     */
    @Volatile
    private var pendingTip: String? = null

    /**
     * Ajoute un événement chaîné à la fin du journal. [method] (how an export was made, for
     * example) is stored as the detail and [itemUuid] as the entry id, when those are not given.
     */
    @Synchronized
    fun record(
        kind: String,
        base: String? = null,
        entry: String? = null,
        detail: String? = null,
        entryId: String? = null,
        method: String? = null,
        itemUuid: String? = null,
    ) {
        // A log that can't be read is left as it is rather than replaced by this one event.
        val events = runCatching { load() }.getOrElse { return }
        // An empty stored hash counts as no predecessor, so a log made only of events without a
        // hash starts a new chain from GENESIS_HASH.
        val prevHash = events.lastOrNull()?.chainHash?.takeIf { it.isNotEmpty() } ?: GENESIS_HASH
        val e = AuditEvent(System.currentTimeMillis(), kind, base, entry, detail ?: method, entryId ?: itemUuid)
        // The hash is computed on the event before its chainHash is set, so chainHashFor never
        // reads that field. The copy carries the result.
        val stamped = e.copy(chainHash = chainHashFor(prevHash, e))
        events += stamped
        prune(events)
        save(events)
        // Si l'écriture de l'ancre échoue, retenir le tip dans pendingTip ; sinon l'effacer.
        pendingTip = if (AuditAnchor.write(stamped.chainHash)) null else stamped.chainHash
    }

    /**
     * Signale que [tip] a été écrit dans l'ancre.
     * Vide [pendingTip] s'il correspond, pour qu'une prochaine vérification utilise
     * l'ancre physique comme référence stricte.
     */
    @Synchronized
    internal fun anchorWritten(tip: String) {
        if (pendingTip == tip) pendingTip = null
    }

    /** Vide l'intégralité du journal (y compris l'ancre). Opération irréversible. */
    @Synchronized
    fun clear() {
        pendingTip = null
        // Emptying the list first means a failure while clearing the anchor leaves an empty log
        // with an old anchor. verifyChain then returns LEGACY_UNVERIFIABLE for that log.
        save(emptyList())
        AuditAnchor.clear()
    }

    /** Tous les événements (après pruning 90 jours), les plus récents d'abord. */
    @Synchronized
    fun events(): List<AuditEvent> {
        val events = runCatching { load() }.getOrElse { return emptyList() }
        prune(events)
        // This sorts a copy by date. The stored order, which the chain relies on, is the order of
        // insertion.
        return events.sortedByDescending { it.date }
    }

    // ── Chaînage SHA-256 ────────────────────────────────────────────────────

    /**
     * Calcule le hash chaîné d'un événement à partir de son [prevHash] et de ses champs.
     * Les champs sont joints par le caractère `\u0001` (ASCII \x01) pour
     * éviter toute collision par concaténation (ex. `kind="ab"` vs `kind="a" detail="b"`).
     */
    internal fun chainHashFor(prevHash: String, e: AuditEvent): String {
        val payload = listOf(
            prevHash,
            e.date.toString(),
            e.kind,
            e.base ?: "",
            e.entry ?: "",
            e.detail ?: "",
            e.entryId ?: ""
        ).joinToString("\u0001")
        val digest = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        // Each byte gives two lowercase hex digits, so the result is always 64 characters, the
        // same length as GENESIS_HASH.
        return digest.joinToString("") { "%02x".format(it) }
    }

    // ── Vérification d'intégrité ────────────────────────────────────────────

    /**
     * Vérifie l'intégrité du journal : recalcule la chaîne et la compare chaque hash stocké.
     * Ajoute une vérification d'ancrage : si le tip chaîné ≠ ancre stockée → BROKEN (détecte
     * une troncature des derniers événements).
     * Retourne [AuditIntegrity.LEGACY_UNVERIFIABLE] si aucun événement ne porte de chainHash.
     */
    @Synchronized
    fun verifyIntegrity(): AuditIntegrity {
        // The file is read again, so a change made to it while the program runs is checked too.
        cache = null
        val events = runCatching { load() }.getOrElse { return AuditIntegrity.BROKEN }
        // Lire l'ancre physique ; si un tip est en attente (pendingTip), il doit être
        // celui du journal : réécrire l'ancre et l'utiliser comme référence.
        val anchoredRaw = AuditAnchor.read()
        val stalePending = pendingTip
        // Only a pending tip that differs from the stored anchor counts as a late anchor write. If
        // the pending tip already equals the anchor, the anchor is used as read.
        val anchored = if (stalePending != null && anchoredRaw != stalePending) {
            // Ancre réellement en retard : le dernier événement doit porter le tip en attente.
            if (events.lastOrNull()?.chainHash != stalePending) return AuditIntegrity.BROKEN
            AuditAnchor.write(stalePending)
            stalePending
        } else {
            anchoredRaw
        }
        return verifyChain(events, anchored)
    }

    /**
     * Vérifie une liste d'événements : recalcule chaque hash en séquence et compare à [anchored].
     * Fonction pure, testable sans I/O. Retourne [AuditIntegrity.BROKEN] si discontinuité
     * (événements hashés suivis d'événements non hashés, hash incorrect, ou tip ≠ ancre).
     */
    internal fun verifyChain(events: List<AuditEvent>, anchored: String?): AuditIntegrity {
        // Légacy : ignorer le préfixe d'événements sans chainHash ; les hashés doivent
        // former une chaîne cohérente depuis le premier d'entre eux.
        val hashedStartsAt = events.indexOfFirst { it.chainHash.isNotEmpty() }
        var prev = GENESIS_HASH
        var anyHashed = false
        for (i in events.indices) {
            val e = events[i]
            if (hashedStartsAt < 0) {
                // tous les événements sont non hashés → journal purement legacy
                continue
            }
            if (i < hashedStartsAt) {
                // préfixe legacy non hashé → ignoré
                continue
            }
            anyHashed = true
            // The first chained event is the starting point: the events before it may have been
            // pruned, so its own hash can't be checked.
            if (i == hashedStartsAt) {
                prev = e.chainHash
                continue
            }
            // Each hash depends on the previous stored hash. Changing, removing or reordering one
            // event changes every expected hash after it.
            val expected = chainHashFor(prev, e)
            if (e.chainHash != expected) return AuditIntegrity.BROKEN
            prev = e.chainHash
        }
        if (!anyHashed) return AuditIntegrity.LEGACY_UNVERIFIABLE
        // Vérification de l'ancre : le tip calculé doit correspondre au hash stocké.
        if (anchored != null && anchored != prev) return AuditIntegrity.BROKEN
        return AuditIntegrity.OK
    }

    private fun load(): MutableList<AuditEvent> {
        // After the first read, every call works on this one list. record and events change it in
        // place through prune, so cache and file stay aligned only through save.
        cache?.let { return it }
        val list = mutableListOf<AuditEvent>()
        // A missing file gives an empty list. An unreadable or malformed file makes the read fail,
        // and the cache is then left unset.
        runCatching {
            if (file.isFile) {
                val arr = JSONArray(file.readText(Charsets.UTF_8))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    list += AuditEvent(
                        date = o.getLong("date"),
                        kind = o.getString("kind"),
                        base = o.optString("base", "").ifEmpty { null },
                        entry = o.optString("entry", "").ifEmpty { null },
                        detail = o.optString("detail", "").ifEmpty { null },
                        entryId = o.optString("entryId", "").ifEmpty { null },
                        chainHash = o.optString("chainHash", "")
                    )
                }
            }
        }.getOrThrow()
        cache = list
        return list
    }

    private fun prune(events: MutableList<AuditEvent>) {
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        // Events older than RETENTION_MS (90 days, 7,776,000,000 ms) are dropped. Because date is
        // the event time, a clock moved backward only delays removal.
        events.removeAll { it.date < cutoff }
    }

    private fun save(events: List<AuditEvent>) {
        // The cache is replaced before the write, so the in-memory list reflects this call even if
        // writing the file fails.
        cache = events.toMutableList()
        runCatching {
            val arr = JSONArray()
            for (e in events) {
                arr.put(JSONObject().apply {
                    put("date", e.date)
                    put("kind", e.kind)
                    e.base?.let { put("base", it) }
                    e.entry?.let { put("entry", it) }
                    e.detail?.let { put("detail", it) }
                    e.entryId?.let { put("entryId", it) }
                    if (e.chainHash.isNotEmpty()) put("chainHash", e.chainHash)
                })
            }
            // The file is written with the default permissions first and restricted only
            // afterward.
            file.writeText(arr.toString(), Charsets.UTF_8)
            // Permissions 0600 (lecture/écriture utilisateur seulement). Best-effort ; échoue
            // silencieusement hors POSIX (Windows).
            runCatching {
                Files.setPosixFilePermissions(
                    file.toPath(),
                    EnumSet.of(
                        PosixFilePermission.OWNER_READ,
                        PosixFilePermission.OWNER_WRITE
                    )
                )
            }
        }
    }
}
