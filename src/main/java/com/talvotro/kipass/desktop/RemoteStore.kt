package com.talvotro.kipass.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.MessageDigest
import java.util.Locale

/**
 * Coffre des **identifiants UTILISATEUR** des vaults distants, par clé.
 * Le SECRET est rangé dans le gestionnaire de secrets de l'OS :
 *
 * - Windows → un fichier chiffré via l'API DPAPI (CryptProtectData, JNA).
 * - macOS   → Trousseau ([MacKeychain] pour l'écriture, `security` pour la lecture/suppression).
 * - Linux   → Secret Service (`secret-tool`/libsecret) via stdin.
 *
 * Le compte de stockage est dérivé de la clé (sha-256), on ne l'expose pas.
 * Jamais de crash applicatif : le stockage d'identifiants est donné au mieux.
 */
object RemoteStore {

    private const val MAC_SERVICE = "com.talvotro.kipass.remote"
    private const val LINUX_SERVICE = "kipass-remote"

    /**
     * The account is the lowercase hex of the key's SHA-256, always 64 characters (32 bytes × 2).
     * The same key always maps to the same file or entry, and the key itself is never stored.
     */
    private fun account(key: String): String =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    private fun winFile(acct: String): File {
        // Without LOCALAPPDATA, the usual path under the user's home directory is rebuilt.
        val base = System.getenv("LOCALAPPDATA") ?: "${System.getProperty("user.home")}\\AppData\\Local"
        return File(base, "Kipass\\remote\\$acct.bin").also { it.parentFile.mkdirs() }
    }

    /**
     * With no os.name the result is "", which falls through to the Linux branch.
     */
    private fun os(): String = System.getProperty("os.name")?.lowercase(Locale.ROOT) ?: ""

    fun save(key: String, secret: String) {
        val acct = account(key)
        when {
            // Every failure is swallowed by runCatching, and the caller gets no success signal.
            os().contains("win") -> runCatching {
                winFile(acct).writeBytes(
                    Crypt32Util.cryptProtectData(secret.toByteArray(Charsets.UTF_8))
                )
            }
            os().contains("mac") -> runCatching { MacKeychain.store(MAC_SERVICE, acct, secret) }
            else -> runCatching {
                val p = ProcessBuilder(
                    "secret-tool", "store", "--label=Kipass remote source",
                    "service", LINUX_SERVICE, "account", acct
                ).redirectErrorStream(true).start()
                // The secret goes through stdin, not the argument list, so it does not appear on
                // the command line. Closing the stream ends the input.
                p.outputStream.use { it.write(secret.toByteArray(Charsets.UTF_8)) }
                p.waitFor()
            }
        }
    }

    /**
     * A refused consent returns null, which is indistinguishable from a missing identifier.
     */
    fun load(key: String): String? {
        // Identifiants de SYNCHRO derrière le biomètre : le consentement est
        // demandé avant toute lecture du coffre OS.
        if (Prefs.remoteSecretsRequireBiometry && WindowsHello.available &&
            !WindowsHello.requestConsent("Accéder aux identifiants de synchronisation distante")
        ) return null
        val acct = account(key)
        return when {
            os().contains("win") -> runCatching {
                val f = winFile(acct)
                if (!f.isFile) null
                else String(Crypt32Util.cryptUnprotectData(f.readBytes()), Charsets.UTF_8)
            }.getOrNull()
            os().contains("mac") -> runCatching {
                val p = ProcessBuilder(
                    "security", "find-generic-password", "-a", acct, "-s", MAC_SERVICE, "-w"
                ).start()
                // The output is read to the end before waitFor, so a full pipe cannot block the
                // child process.
                val out = p.inputStream.bufferedReader().readText()
                // `-w` prints the password followed by a newline, which is removed here. A failing
                // exit code or an empty value gives null.
                if (p.waitFor() != 0) null else out.trimEnd('\n').ifEmpty { null }
            }.getOrNull()
            else -> runCatching {
                val p = ProcessBuilder(
                    "secret-tool", "lookup", "service", LINUX_SERVICE, "account", acct
                ).start()
                val out = p.inputStream.readBytes()
                if (p.waitFor() != 0) null else String(out, Charsets.UTF_8).trimEnd('\n').ifEmpty { null }
            }.getOrNull()
        }
    }

    fun delete(key: String) {
        val acct = account(key)
        when {
            // Deleting a file that does not exist returns false without raising an error.
            os().contains("win") -> runCatching { winFile(acct).delete() }
            os().contains("mac") -> runCatching {
                ProcessBuilder(
                    "security", "delete-generic-password", "-a", acct, "-s", MAC_SERVICE
                ).redirectErrorStream(true).start().waitFor()
            }
            else -> runCatching {
                ProcessBuilder(
                    "secret-tool", "clear", "service", LINUX_SERVICE, "account", acct
                ).start().waitFor()
            }
        }
    }
}
