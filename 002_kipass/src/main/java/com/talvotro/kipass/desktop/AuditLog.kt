package com.talvotro.kipass.desktop

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.security.MessageDigest
import java.util.EnumSet
import org.json.JSONArray
import org.json.JSONObject

/**
 * Journal d'audit local.
 * Événements techniques simples conservés 90 jours. `chainHash` assure la détection
 * d'altération : chaque entrée dérive de la précédente via SHA-256.
 * Alimenté via [record].
 */
object AuditLog {
    const val BASE_OPENED    = "baseOpened"
    const val ENTRY_VIEWED   = "entryViewed"
    const val PASSWORD_REVEALED = "passwordRevealed"
    const val COPIED         = "copied"
    const val DELETED        = "deleted"
    const val MOVED          = "moved"
    const val IMPORTED       = "imported"
    const val EXPORTED       = "exported"
    const val MERGED              = "merged"
    const val ATTACHMENT_VIEWED   = "attachmentViewed"
    const val ATTACHMENT_EXPORTED = "attachmentExported"
    const val ATTACHMENT_RENAMED  = "attachmentRenamed"
    const val QR_DISPLAYED        = "qrDisplayed"
    const val PRINTED             = "printed"
    const val AUTO_TYPED          = "autoTyped"

    /**
     * 90 × 86,400,000 = 7,776,000,000 ms. The Long literal keeps the product from overflowing Int.
     */
    private const val RETENTION_MS = 90L * 24 * 60 * 60 * 1000 // 90 jours

    private val file: File by lazy {
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val dir = if (os.contains("win")) {
            // If LOCALAPPDATA is unset, the path is built from user.home.
            File(System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Local", "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
        // mkdirs returns false if the directory already exists; that result is ignored here. A
        // write failure surfaces later in save, where it is swallowed.
        dir.mkdirs()
        File(dir, "audit-log.json")
    }

    private var cache: MutableList<AuditEvent>? = null

    // Empreinte initiale de la chaîne (avant tout événement).
    const val GENESIS_HASH = "0000000000000000000000000000000000000000000000000000000000000000"

    fun record(kind: String, base: String? = null, entry: String? = null,
               detail: String? = null, entryId: String? = null) {
        val events = load()
        // An empty chainHash on the last event counts as unchained, so the new event starts from
        // GENESIS_HASH.
        val prevHash = events.lastOrNull()?.chainHash?.takeIf { it.isNotEmpty() } ?: GENESIS_HASH
        // The hash is computed over the event before its chainHash is set. chainHashFor never
        // reads chainHash, so the field's value at that point does not matter.
        val event = AuditEvent(
            date = System.currentTimeMillis(), kind = kind,
            base = base, entry = entry, detail = detail, entryId = entryId,
        ).let { it.copy(chainHash = chainHashFor(prevHash, it)) }
        events.add(event)
        prune(events)
        save(events)
        // Ancrage externe de la dernière empreinte.
        AuditAnchor.write(event.chainHash)
    }

    fun clear() { save(emptyList()); AuditAnchor.clear() }

    /** Événements des 90 derniers jours, du plus récent au plus ancien (purge paresseuse). */
    fun events(): List<AuditEvent> {
        val events = load()
        prune(events)
        return events.sortedByDescending { it.date }
    }

    /**
     * Empreinte SHA-256 de cohérence d'un événement, dérivée de
     * l'empreinte précédente et du contenu. Toute altération (suppression,
     * modification, réordonnancement d'un événement de la chaîne) invalide
     * l'empreinte des événements suivants et la vérification d'intégrité.
     *
     * Format canonique : champs joints par `\u0001`.
     */
    internal fun chainHashFor(prevHash: String, e: AuditEvent): String {
        // Null fields hash as empty strings, so null and "" give the same hash. Load turns "" back
        // into null, which keeps a saved and reloaded event hashing the same.
        val payload = listOf(
            prevHash,
            e.date.toString(),
            e.kind,
            e.base.orEmpty(),
            e.entry.orEmpty(),
            e.detail.orEmpty(),
            e.entryId.orEmpty()
        ).joinToString("\u0001")
        val bytes = MessageDigest.getInstance("SHA-256").digest(payload.toByteArray(Charsets.UTF_8))
        // The 32 digest bytes become 64 lowercase hex characters, the same length as GENESIS_HASH.
        // For example, byte 0x0a becomes "0a".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /** Vérifie l'intégrité de la chaîne du journal (anti-altération). */
    fun verifyIntegrity(): AuditIntegrity = verifyChain(load(), AuditAnchor.read())

    /**
     * Parcourt la chaîne : chaque empreinte doit être reproductible depuis la
     * précédente et le contenu de l'entrée. La première entrée chaînée sert de point
     * de départ (ses prédécesseurs ont pu être purgés). Les entrées sans empreinte en tête sont
     * des journaux pré-chaînage, non vérifiables. Une entrée sans empreinte après
     * une entrée chaînée est une réécriture → BROKEN.
     */
    internal fun verifyChain(events: List<AuditEvent>, anchored: String?): AuditIntegrity {
        val firstHashed = events.indexOfFirst { it.chainHash.isNotEmpty() }
        if (firstHashed < 0) return AuditIntegrity.LEGACY_UNVERIFIABLE
        // Once the chain has started, an entry with no hash returns BROKEN without any hashes
        // being computed.
        if (events.subList(firstHashed, events.size).any { it.chainHash.isEmpty() }) {
            return AuditIntegrity.BROKEN
        }
        // The first chained entry is the starting point, since its predecessors may have been
        // pruned; no unchained entry before it feeds the chain.
        var prev = events[firstHashed].chainHash
        for (i in firstHashed + 1 until events.size) {
            val e = events[i]
            if (chainHashFor(prev, e) != e.chainHash) return AuditIntegrity.BROKEN
            prev = e.chainHash
        }
        // Chaîne interne cohérente — recoupe l'ancrage externe (troncature finale).
        if (anchored != null && anchored != prev) return AuditIntegrity.BROKEN
        return AuditIntegrity.OK
    }

    private fun load(): MutableList<AuditEvent> {
        // This returns the same mutable list that record appends to and prunes in place.
        cache?.let { return it }

        val events = mutableListOf<AuditEvent>()
        // Any read or parse failure is swallowed. The events parsed before it are kept and cached,
        // so the next save rewrites the file with only those events.
        runCatching {
            if (file.isFile) {
                val array = JSONArray(file.readText())
                for (i in 0 until array.length()) {
                    val o = array.getJSONObject(i)
                    events += AuditEvent(
                        date     = o.getLong("date"),
                        kind     = o.getString("kind"),
                        base     = o.optString("base", "").ifEmpty { null },
                        entry    = o.optString("entry", "").ifEmpty { null },
                        detail   = o.optString("detail", "").ifEmpty { null },
                        entryId  = o.optString("entryId", "").ifEmpty { null },
                        chainHash = o.optString("chainHash", ""),
                    )
                }
            }
        }

        cache = events
        return events
    }

    /** Purge paresseuse : évènements vieux de plus de 90 jours. */
    private fun prune(events: MutableList<AuditEvent>) {
        val cutoff = System.currentTimeMillis() - RETENTION_MS
        // The comparison is strict, so an event dated exactly at the cutoff is kept.
        events.removeAll { it.date < cutoff }
    }

    private fun save(events: List<AuditEvent>) {
        // The cache is updated before the write, so memory keeps the new state even if writing the
        // file fails.
        cache = events.toMutableList()

        runCatching {
            val array = JSONArray()
            events.forEach { e ->
                array.put(JSONObject().apply {
                    put("date", e.date)
                    put("kind", e.kind)
                    e.base?.let    { put("base", it) }
                    e.entry?.let   { put("entry", it) }
                    e.detail?.let  { put("detail", it) }
                    e.entryId?.let { put("entryId", it) }
                    // An empty hash is left out of the file, and load reads a missing hash back as
                    // "".
                    if (e.chainHash.isNotEmpty()) put("chainHash", e.chainHash)
                })
            }
            file.writeText(array.toString())
            runCatching {
                // This throws where POSIX attributes are unsupported, such as on Windows. The
                // failure is ignored, so the file keeps its default permissions.
                Files.setPosixFilePermissions(file.toPath(), EnumSet.of(
                    PosixFilePermission.OWNER_READ,
                    PosixFilePermission.OWNER_WRITE,
                ))
            }
        }
    }
}
