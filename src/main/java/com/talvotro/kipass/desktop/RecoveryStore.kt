package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.Crypto
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Recovery keys, stored per machine outside any vault. */
object RecoveryStore {
    private val dir: File by lazy {
        val os = (System.getProperty("os.name") ?: "").lowercase()
        val base = if (os.contains("win")) File(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"), "Kipass")
                   else File(System.getProperty("user.home"), ".kipass")
        File(base, "recovery").also { it.mkdirs(); base.restrictDirToOwner(); it.restrictDirToOwner() }
    }
    private const val ARGON2_MEM_KIB = 65536
    private const val ARGON2_ITERS = 3

    // On Windows the sealed blob is additionally wrapped with DPAPI.
    private val dpapi get() = System.getProperty("os.name")?.lowercase()?.contains("win") == true &&
                              SecureStore.getInstance().available

    /**
     * The file name is a SHA-256 of the path, so the same vault reached by a different path string
     * maps to a different file.
     */
    private fun anchorKey(vaultPath: String): String = MessageDigest.getInstance("SHA-256")
        .digest("recovery:$vaultPath".toByteArray()).joinToString("") { "%02x".format(it) }
    private fun fileFor(vaultPath: String): File = File(dir, "${anchorKey(vaultPath)}.rky")

    /** A missing file is restored from the [RecoveryAnchor] copy, when there is one. */
    private fun restored(vaultPath: String): File = fileFor(vaultPath).also { f ->
        if (!f.isFile) {
            RecoveryAnchor.read(anchorKey(vaultPath))?.let { runCatching { f.writeBytes(it); f.restrictToOwner() } }
        }
    }
    fun has(vaultPath: String): Boolean = restored(vaultPath).isFile
    fun remove(vaultPath: String) {
        runCatching { fileFor(vaultPath).delete() }; RecoveryAnchor.clear(anchorKey(vaultPath))
    }

    // ── Key-sealed blob: salt(16) ‖ iv(12) ‖ AES-GCM(record). Key = Argon2(normalized hex, salt).
    fun normalize(hex: String) = hex.filter { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }.lowercase()
    /**
     * Normalizing first means spaces, dashes and letter case in the typed key do not change the
     * derived key.
     */
    private fun keyFrom(hex: String, salt: ByteArray): SecretKeySpec =
        SecretKeySpec(Crypto.argon2(normalize(hex).toByteArray(), salt, ARGON2_ITERS, ARGON2_MEM_KIB, 1, 0x13, true), "AES")

    fun seal(hex: String, plaintext: ByteArray): ByteArray {
        val salt = Crypto.randomBytes(16)
        // No IV is passed, so the provider generates a fresh 12-byte IV, read back from enc.iv.
        val enc = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, keyFrom(hex, salt)) }
        val ct = enc.doFinal(plaintext)
        return salt + enc.iv + ct
    }

    /**
     * Layout must match seal: bytes 0-16 salt, 16-28 GCM IV, rest ciphertext plus 16-byte tag. A
     * short blob, wrong key or altered data gives null.
     */
    fun open(hex: String, blob: ByteArray): ByteArray? = runCatching {
        val salt = blob.copyOfRange(0, 16); val iv = blob.copyOfRange(16, 28); val ct = blob.copyOfRange(28, blob.size)
        Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.DECRYPT_MODE, keyFrom(hex, salt), GCMParameterSpec(128, iv)) }.doFinal(ct)
    }.getOrNull()

    /** Create a recovery key for this vault, return the hex to show ONCE, or null. */
    fun create(vaultPath: String, record: ByteArray): String? = runCatching {
        val hex = Crypto.randomBytes(32).joinToString("") { "%02x".format(it) }
        var blob = seal(hex, record)
        // DPAPI wraps outside the key seal, so load must unwrap before open; a file written on
        // another machine or account fails there.
        if (dpapi) blob = dpProtect(blob)
        fileFor(vaultPath).apply { writeBytes(blob); restrictToOwner() }
        RecoveryAnchor.write(anchorKey(vaultPath), blob) // backup copy in the anchor
        hex
    }.getOrNull()

    /** Retrieve the vault record using the hex key, or null (bad key / missing). */
    fun load(vaultPath: String, hex: String): ByteArray? = runCatching {
        // This return exits load directly rather than only the runCatching block.
        val f = restored(vaultPath); if (!f.isFile) return null
        var blob = f.readBytes()
        if (dpapi) blob = dpUnprotect(blob)
        open(hex, blob)
    }.getOrNull()

    private fun dpProtect(d: ByteArray) = Crypt32Util.cryptProtectData(d)
    private fun dpUnprotect(d: ByteArray) = Crypt32Util.cryptUnprotectData(d)
}
