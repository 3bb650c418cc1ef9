package com.talvotro.kipass.desktop

import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.MessageDigest

/**
 * [SecureStore] de Windows: o segredo é PROTEGIDO pela DPAPI
 * (`CryptProtectData`), amarrado à conta do usuário, e só DESPROTEGIDO depois
 * do aval do Windows Hello (prompt de presença). Os ciphertexts ficam no
 * perfil local (`%LOCALAPPDATA%\Kipass\remember\<sha256(vault)>.bin`).
 */
class WindowsSecureStore : SecureStore {
    /**
     * This follows the Hello check, so a missing Hello blocks storing secrets and not just
     * recalling them.
     */
    override val available: Boolean by lazy { WindowsHello.available }

    private val dir: File = run {
        val local = System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local")
        File(local, "Kipass\\remember").apply { mkdirs() }
    }

    private fun fileFor(vaultPath: String): File {
        // Equal path strings map to the same file, while different spellings of one vault get
        // separate entries.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(vaultPath.toByteArray())
            .joinToString("") { "%02x".format(it) }
        return File(dir, "$hash.bin")
    }

    override fun hasSecret(vaultPath: String): Boolean = fileFor(vaultPath).isFile

    override fun remember(vaultPath: String, secret: String): Boolean = runCatching {
        // Encoding uses the platform default charset, and recall decodes with the same default.
        val sealed = Crypt32Util.cryptProtectData(secret.toByteArray())
        fileFor(vaultPath).writeBytes(sealed)
        true
    }.getOrDefault(false)

    override fun recall(vaultPath: String, reason: String): String? {
        val f = fileFor(vaultPath)
        // An unknown vault returns null without showing the prompt.
        if (!f.isFile) return null
        // Gate de presença ANTES de desproteger: sem Hello, o segredo não sai.
        if (!WindowsHello.requestConsent(reason)) return null
        // A DPAPI failure, for example under another account, gives null.
        return runCatching {
            String(Crypt32Util.cryptUnprotectData(f.readBytes()))
        }.getOrNull()
    }

    override fun forget(vaultPath: String) {
        runCatching { fileFor(vaultPath).delete() }
    }
}
