package com.talvotro.kipass.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Persists OAuth tokens through the shared [RemoteStore], keyed by
 * `cloud:<account>`.
 *
 * Desktop previously kept one file per account under
 * `%LOCALAPPDATA%\Kipass\cloud` (DPAPI-encrypted on Windows); those files
 * are now a read-through migration source.
 */
object CloudTokenStore {

    /**
     * Windows uses LOCALAPPDATA, falling back to user.home\AppData\Local; other systems use
     * ~/.kipass; both end in a "cloud" subfolder.
     */
    private val legacyDir: File by lazy {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val base = when {
            os.contains("win") -> File(
                System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"),
                "Kipass",
            )
            else -> File(System.getProperty("user.home"), ".kipass")
        }
        File(base, "cloud")
    }

    private fun storeKey(account: String) = "cloud:$account"

    private val isWindows: Boolean
        get() = (System.getProperty("os.name") ?: "").lowercase().contains("win")

    private fun legacyFileFor(account: String): File {
        // The file name is the lowercase hex SHA-256 of the account, so any account string maps to
        // a fixed 64-character name plus ".tok".
        val digest = MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8))
        return File(legacyDir, digest.joinToString("") { "%02x".format(it) } + ".tok")
    }

    private fun fromJson(json: String): CloudTokens? = runCatching {
        val obj = JSONObject(json)
        // An unknown provider id makes the record unreadable, returning null instead of throwing.
        val kind = CloudKind.fromId(obj.getString("provider")) ?: return null
        CloudTokens(
            provider = kind,
            accessToken = obj.getString("access"),
            refreshToken = if (obj.isNull("refresh")) null else obj.getString("refresh"),
            expiryEpochMs = if (obj.isNull("expiry")) null else obj.getLong("expiry"),
        )
    }.getOrNull()

    private fun CloudTokens.toJson(): String = JSONObject()
        .put("provider", provider.id)
        .put("access", accessToken)
        .put("refresh", refreshToken ?: JSONObject.NULL)
        .put("expiry", expiryEpochMs ?: JSONObject.NULL)
        .toString()

    fun save(account: String, t: CloudTokens) {
        RemoteStore.save(storeKey(account), t.toJson())
    }

    fun load(account: String): CloudTokens? {
        // An unparsable stored value falls through to the legacy migration rather than returning
        // null.
        RemoteStore.load(storeKey(account))?.let { json ->
            fromJson(json)?.let { return it }
        }
        return migrateLegacy(account)
    }

    /**
     * This may trigger a migration as a side effect, since it goes through load.
     */
    fun exists(account: String): Boolean = load(account) != null

    fun delete(account: String) {
        RemoteStore.delete(storeKey(account))
        // Removing the legacy file too keeps a deleted account from being migrated back on the
        // next load.
        runCatching { legacyFileFor(account).delete() }
    }

    /**
     * Read-through migration of the legacy token file: the tokens are
     * copied into [RemoteStore], and the file is removed once the copy can
     * be read back. On Windows the file is DPAPI-decrypted first.
     */
    private fun migrateLegacy(account: String): CloudTokens? {
        val file = legacyFileFor(account)
        if (!file.isFile) return null
        val tokens = runCatching {
            val raw = file.readBytes()
            // Legacy files are DPAPI-encrypted only on Windows; elsewhere they hold plain JSON.
            val plain = if (isWindows) Crypt32Util.cryptUnprotectData(raw) else raw
            fromJson(String(plain, Charsets.UTF_8))
        }.getOrNull()
        if (tokens == null) {
            // Unreadable/corrupt/foreign legacy file: nothing to keep for
            // this user — drop it so the behavior is stable (no-token).
            file.delete()
            return null
        }
        RemoteStore.save(storeKey(account), tokens.toJson())
        // Delete the legacy file only when the value is verifiably remote
        // (a failed server write must leave the only local copy intact).
        if (RemoteStore.load(storeKey(account)) != null) {
            file.delete()
        }
        return tokens
    }

}
