package com.talvotro.kipass.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.MessageDigest
import org.json.JSONObject

/**
 * Cofre de tokens OAuth da nuvem. Os tokens são guardados no [RemoteStore] sob a
 * chave `cloud:<conta>`; arquivos `.tok` legados são migrados na leitura.
 */
object CloudTokenStore {

    // Diretório dos arquivos `.tok` legados.
    private val legacyDir: File by lazy {
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val base = if (os.contains("win")) {
            val local = System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local")
            File(local, "Kipass")
        } else File(System.getProperty("user.home"), ".kipass")
        File(base, "cloud")
    }

    private fun storeKey(account: String): String = "cloud:$account"

    private fun isWindows(): Boolean =
        ((System.getProperty("os.name")?.lowercase() ?: "").contains("win"))

    private fun legacyFileFor(account: String): File {
        // The legacy file name is the SHA-256 hex of the account, 64 characters plus .tok.
        val digest = MessageDigest.getInstance("SHA-256").digest(account.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(legacyDir, "$hex.tok")
    }

    private fun toJson(t: CloudTokens): String = JSONObject().apply {
        put("provider", t.provider.id)
        put("access", t.accessToken)
        put("refresh", t.refreshToken ?: JSONObject.NULL)
        put("expiry", t.expiryEpochMs ?: JSONObject.NULL)
    }.toString()

    private fun fromJson(json: String): CloudTokens? = runCatching {
        val o = JSONObject(json)
        // An unknown provider id makes the whole record unreadable, so the result is null.
        val provider = CloudKind.fromId(o.getString("provider")) ?: return null
        CloudTokens(
            provider = provider,
            accessToken = o.getString("access"),
            refreshToken = if (o.isNull("refresh")) null else o.getString("refresh"),
            expiryEpochMs = if (o.isNull("expiry")) null else o.getLong("expiry"),
        )
    }.getOrNull()

    /** Persiste os tokens no [RemoteStore]. */
    fun save(account: String, t: CloudTokens) {
        RemoteStore.save(storeKey(account), toJson(t))
    }

    /** Carrega os tokens persistidos (ou `null`). Migra do `.tok` legado se preciso. */
    fun load(account: String): CloudTokens? {
        // A stored entry that does not parse falls through to the legacy migration instead of
        // returning null.
        RemoteStore.load(storeKey(account))?.let { json ->
            fromJson(json)?.let { return it }
        }
        return migrateLegacy(account)
    }

    /**
     * This can trigger the legacy migration as a side effect of load.
     */
    fun exists(account: String): Boolean = load(account) != null

    /** Remove os tokens da conta. */
    fun delete(account: String) {
        RemoteStore.delete(storeKey(account))
        runCatching { legacyFileFor(account).delete() } // limpa o `.tok` legado, se houver
    }

    /**
     * Migração one-shot: um `.tok` legado vira o formato novo; o legado só é
     * apagado SE a gravação no novo formato realmente teve efeito.
     */
    private fun migrateLegacy(account: String): CloudTokens? {
        val f = legacyFileFor(account)
        if (!f.isFile) return null
        val tokens = runCatching {
            val raw = f.readBytes()
            // On Windows the legacy files are DPAPI-protected. Elsewhere they are plain JSON.
            val plain = if (isWindows()) Crypt32Util.cryptUnprotectData(raw) else raw // DPAPI → raw
            fromJson(String(plain, Charsets.UTF_8))
        }.getOrNull()
        if (tokens == null) {
            // An unreadable legacy file is deleted so every later load does not fail on it again.
            f.delete() // ilegível: apaga o arquivo legado
            return null
        }
        RemoteStore.save(storeKey(account), toJson(tokens))
        // Só apaga o legado se o novo formato ficou de fato; sem isso, o próximo load tenta de novo.
        if (RemoteStore.load(storeKey(account)) != null) f.delete()
        return tokens
    }
}
