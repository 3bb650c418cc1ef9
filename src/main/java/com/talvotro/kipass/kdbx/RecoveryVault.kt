package com.talvotro.kipass.kdbx

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wires the quorum engine ([RecoveryShares]) into the vault as two recovery
 * features:
 *
 *   * **Recovery shares** — a share bundle over the vault's credentials, plus
 *     the recipient labels kept in the ``KP_RECOVERY_SHARES`` custom-data item.
 *   * **Recovery copy** — a copy of the vault locked with a random key that is
 *     split into K-of-N parts; its parameters live in the ``KP_RECOVERY_COPY``
 *     custom-data item, so re-exporting with forceNew=false never re-splits.
 */
object RecoveryVault {

    /** Vault-side custom-data item holding the recovery-copy parameters. */
    const val META_COPY_KEY = "KP_RECOVERY_COPY"

    /** Vault-side custom-data item holding the recovery-share recipients. */
    const val META_SHARES_KEY = "KP_RECOVERY_SHARES"

    // --- Recovery shares --------------------------------------------------------

    /**
     * Create a recovery quorum over a vault's credentials: seal them into the
     * envelope bundle under K-of-N [format] parts.
     */
    fun createShares(creds: KdbxCredentials, k: Int, n: Int, format: ShamirFormat): RecoveryShares.Created =
        RecoveryShares.create(RecoveryCredentials.serialize(creds), k, n, format)

    /** Recover a vault's credentials from a share bundle + >= K parts, or null. */
    fun recoverCredentials(bundle: ByteArray, parts: List<String>): KdbxCredentials? =
        try { RecoveryCredentials.deserialize(RecoveryShares.recover(bundle, parts)) } catch (_: Exception) { null }

    // --- Recovery copy ----------------------------------------------------------

    class CopyConfig(val key: String, val k: Int, val n: Int, val format: ShamirFormat, val recipients: List<String>?)

    private fun parseConfig(json: String?): CopyConfig? {
        if (json.isNullOrEmpty()) return null
        return try {
            val o = JSONObject(json)
            CopyConfig(
                key = o.getString("key"), k = o.getInt("k"), n = o.getInt("n"),
                format = ShamirFormat.fromWire(o.getString("format")) ?: return null,
                recipients = if (o.has("recipients") && !o.isNull("recipients"))
                    o.getJSONArray("recipients").let { a -> List(a.length()) { a.getString(it) } } else null,
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun configJson(c: CopyConfig): String = JSONObject().apply {
        put("key", c.key)
        put("k", c.k)
        put("n", c.n)
        put("format", c.format.wireName)
        if (c.recipients != null) put("recipients", JSONArray(c.recipients))
    }.toString()

    /** Whether this vault has a recovery copy configured. */
    fun copyExists(db: KdbxDatabase): Boolean = db.metaCustomData(META_COPY_KEY) != null

    /** The recovery copy's (format, k, n) — null when none. */
    fun copyParams(db: KdbxDatabase): Triple<ShamirFormat, Int, Int>? =
        parseConfig(db.metaCustomData(META_COPY_KEY))?.let { c ->
            Triple(c.format, c.k, c.n)
        }

    /** The n recipient labels ("" = unnamed). */
    fun copyRecipients(db: KdbxDatabase): List<String> {
        val c = parseConfig(db.metaCustomData(META_COPY_KEY)) ?: return emptyList()
        val names = (c.recipients ?: emptyList()).toMutableList()
        // Missing labels are padded with "" and extra ones are cut, so the list always has exactly
        // n entries.
        while (names.size < c.n) names.add("")
        return names.take(c.n)
    }

    fun setCopyRecipients(db: KdbxDatabase, names: List<String>): Boolean {
        val c = parseConfig(db.metaCustomData(META_COPY_KEY)) ?: return false
        // The key, k, n and format are kept as stored; only the labels change. The names are not
        // padded or trimmed here.
        db.setMetaCustomData(META_COPY_KEY, configJson(CopyConfig(c.key, c.k, c.n, c.format, names)))
        return true
    }

    /** Remove the recovery-copy config. */
    fun revoke(db: KdbxDatabase) {
        // Clearing the config makes the next export split a new key. A copy already made still
        // opens with the old parts.
        db.setMetaCustomData(META_COPY_KEY, null)
    }

    /** Recipient labels for the recovery shares, padded with "" or cut to [count]
     *  (count <= 0 keeps the stored number). */
    fun shareRecipients(db: KdbxDatabase, count: Int): List<String> {
        val raw = db.metaCustomData(META_SHARES_KEY)
        val stored = raw?.let {
            try {
                // Unparseable share metadata is treated as no stored labels rather than an error.
                JSONObject(it).getJSONArray("recipients").let { a -> List(a.length()) { i -> a.getString(i) } }
            } catch (_: Exception) { emptyList() }
        } ?: emptyList()
        // For example, with two stored labels and count 4 the result is the two labels plus "",
        // "".
        val n = if (count > 0) count else stored.size
        val names = stored.toMutableList()
        while (names.size < n) names.add("")
        return names.take(n)
    }

    fun setShareRecipients(db: KdbxDatabase, names: List<String>) {
        db.setMetaCustomData(META_SHARES_KEY, JSONObject().apply {
            put("n", names.size)
            put("recipients", JSONArray(names))
        }.toString())
    }

    /**
     * Result of [exportCopy]: the locked copy bytes, the freshly split parts and
     * the config JSON to persist (both only on first creation or forceNew).
     */
    class CopyResult(
        val copyData: ByteArray,
        val parts: List<String>?,
        val format: ShamirFormat,
        val firstTime: Boolean,
        val configToPersist: String?,
    )

    /**
     * Build the locked recovery-copy bytes. When a config exists (forceNew=false)
     * the existing key is reused and no parts are returned; otherwise a fresh
     * 32-byte key is split into K-of-N parts. The copy is locked with that key only.
     */
    fun exportCopy(
        db: KdbxDatabase,
        creds: KdbxCredentials,
        format: ShamirFormat,
        k: Int,
        n: Int,
        forceNew: Boolean,
    ): CopyResult? {
        /**
         * With forceNew the stored config is ignored even if valid, so a new key and new parts are
         * produced.
         */
        val existing = if (forceNew) null else parseConfig(db.metaCustomData(META_COPY_KEY))
        val config: CopyConfig
        val parts: List<String>?
        val firstTime: Boolean
        if (existing != null) {
            config = existing
            parts = null
            firstTime = false
        } else {
            val key = Crypto.randomBytes(RecoveryShares.keyLength)
            // An invalid k or n makes the split throw, and the whole export then yields null.
            parts = try { format.splitKey(key, k, n) } catch (_: Exception) { return null }
            config = CopyConfig(Base64.getEncoder().encodeToString(key), k, n, format, null)
            firstTime = true
        }
        val keyData = try {
            Base64.getDecoder().decode(config.key)
        } catch (_: Exception) {
            return null
        }
        /**
         * An empty password becomes null, so the live vault is opened with only the key file when
         * the password is blank.
         */
        val liveCreds = KdbxCredentials(creds.password?.takeIf { it.isNotEmpty() }, creds.keyFileData)
        val copyData = try {
            // The copy is reloaded from a serialization of the live database. Clearing its markers
            // and credentials therefore never touches db itself.
            val copy = KdbxDatabase.load(db.serialize(), liveCreds).apply {
                // the copy carries no recovery markers of its own
                setMetaCustomData(META_COPY_KEY, null)
                setMetaCustomData(META_SHARES_KEY, null)
                // The copy is locked with the raw recovery key as key-file data and no password.
                // Whoever combines K parts can open it without the vault password.
                setCredentials(KdbxCredentials(password = null, keyFileData = keyData))
            }
            copy.serialize()
        } catch (_: Exception) {
            return null
        }
        /**
         * Config is returned only on first creation. The caller must persist it, or the next
         * export without forceNew splits a new key and the parts already handed out stop matching.
         */
        return CopyResult(copyData, parts, config.format, firstTime, if (firstTime) configJson(config) else null)
    }

}
