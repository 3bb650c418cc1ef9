package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.Crypto
import java.io.File
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Stores, per vault, an encrypted copy of a KDBX record that a **duress password**
 * opens. Unlocking with the duress password decrypts this secondary record with
 * the *same* password.
 *
 * Encryption: Argon2 KDF off the duress password (memory 64 MiB, 3 iterations),
 * AES-GCM over the record bytes, then DPAPI on Windows. Files live in
 * `%LOCALAPPDATA%\Kipass\duress` (or `~/.kipass/duress`), owner-only, and are
 * mirrored in [DuressAnchor].
 */
object DuressStore {

    private val dir: File by lazy {
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val base = if (os.contains("win")) {
            File(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"), "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
        File(base, "duress").apply {
            mkdirs()
            // The parent is restricted as well as the duress folder so the whole tree is
            // owner-only.
            restrictDirToOwner(base)
            restrictDirToOwner(this)
        }
    }

    private const val ARGON2_MEM_KIB = 65536  // 64 MiB
    private const val ARGON2_ITERS = 3
    /**
     * Evaluated on every access, so a blob written while DPAPI was available cannot be read if it
     * later becomes unavailable.
     */
    private val dpapi: Boolean get() =
        System.getProperty("os.name")?.lowercase()?.contains("win") == true && SecureStore.instance.available

    private fun hashHex(path: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(path.toByteArray(Charsets.UTF_8))
        return d.joinToString("") { "%02x".format(it) }
    }

    /**
     * The SHA-256 of the path keeps file names fixed-length and free of path separators; the same
     * vault reached by a different path string gets a different file.
     */
    private fun fileFor(vaultPath: String) = File(dir, "${hashHex(vaultPath)}.dur")

    /**
     * Self-heal: if [f] is missing, restore it from the [DuressAnchor] copy.
     * Best-effort; a no-op when the file exists or no anchor is present.
     */
    private fun ensureFileRestored(f: File, anchorKey: String) {
        if (f.isFile) return
        val blob = DuressAnchor.read(anchorKey) ?: return
        runCatching { f.writeBytes(blob); restrictToOwner(f) }
    }

    fun has(vaultPath: String): Boolean =
        fileFor(vaultPath).also { ensureFileRestored(it, hashHex(vaultPath)) }.isFile

    fun remove(vaultPath: String) {
        runCatching { fileFor(vaultPath).delete() }
        DuressAnchor.clear(hashHex(vaultPath))
    }

    // --- Erase code ------------------------------------------------------------
    // An erase code is stored as an encrypted marker using the same key
    // derivation as the duress record. It opens no vault.

    private fun eraseAnchorKey(vaultPath: String) = hashHex("erase:" + vaultPath)
    private fun eraseFileFor(vaultPath: String) = File(dir, "${eraseAnchorKey(vaultPath)}.dre")

    /** True if an erase code is set for [vaultPath]. */
    fun hasErase(vaultPath: String): Boolean {
        ensureFileRestored(eraseFileFor(vaultPath), eraseAnchorKey(vaultPath))
        return eraseFileFor(vaultPath).isFile
    }

    /** Remove the erase code for [vaultPath] (locally + from the anchor). */
    fun removeErase(vaultPath: String) {
        runCatching { eraseFileFor(vaultPath).delete() }
        DuressAnchor.clear(eraseAnchorKey(vaultPath))
    }

    /**
     * Arm an erase marker for [vaultPath] using [code]. False if it can't save.
     */
    fun setErase(vaultPath: String, code: String): Boolean = runCatching {
        val salt = Crypto.randomBytes(16)
        val key = keyFrom(code, salt)
        val enc = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
        val ct = enc.doFinal("erase".toByteArray(Charsets.UTF_8))
        // The nonce is taken from the cipher after init because no IV was supplied; its 12 bytes
        // fill offsets 16 to 27 that openErase expects.
        var blob = salt + enc.iv + ct
        if (dpapi) blob = dpProtect(blob)
        val f = eraseFileFor(vaultPath); f.writeBytes(blob); restrictToOwner(f)
        DuressAnchor.write(eraseAnchorKey(vaultPath), blob) // backup copy in the anchor
        true
    }.getOrDefault(false)

    /** True if [code] is the erase marker for [vaultPath] (checked against the file
     *  or, if that fails, against the anchor). Never wipes on its own. */
    fun matchesErase(vaultPath: String, code: String): Boolean {
        val anchorKey = eraseAnchorKey(vaultPath)
        val f = eraseFileFor(vaultPath)
        ensureFileRestored(f, anchorKey) // self-heal a missing file
        // 1) try the local file
        val fileOk = runCatching {
            if (!f.isFile) return@runCatching false
            var blob = f.readBytes()
            if (dpapi) blob = dpUnprotect(blob)
            openErase(code, blob); true
        }.getOrDefault(false)
        if (fileOk) return true
        // 2) fall back to the anchor
        return runCatching {
            var blob = DuressAnchor.read(anchorKey) ?: return@runCatching false
            if (dpapi) blob = dpUnprotect(blob)
            // The anchor copy is stored in the same form as the file, so DPAPI is undone before
            // the check and redone before re-planting.
            openErase(code, blob)
            // Re-plant the file so later checks are fast and consistent.
            runCatching { f.writeBytes(if (dpapi) dpProtect(blob) else blob); restrictToOwner(f) }
            true
        }.getOrDefault(false)
    }

    private fun openErase(code: String, blob: ByteArray) {
        val salt = blob.copyOfRange(0, 16)
        val nonce = blob.copyOfRange(16, 28)
        // Blob layout is 16-byte salt, 12-byte GCM nonce, then ciphertext with its 16-byte tag; a
        // blob shorter than 28 bytes throws here and the caller reports no match.
        val ct = blob.copyOfRange(28, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        // The tag length of 128 bits must match what the default AES/GCM encrypt in setErase
        // produced, or every code will fail.
        cipher.init(Cipher.DECRYPT_MODE, keyFrom(code, salt), GCMParameterSpec(128, nonce))
        // The plaintext is discarded: a wrong code fails the GCM tag check and throws, so
        // returning normally is the match signal.
        cipher.doFinal(ct)
    }

    private fun keyFrom(password: String, salt: ByteArray): SecretKeySpec =
        SecretKeySpec(Crypto.argon2(password.toByteArray(Charsets.UTF_8), salt, ARGON2_ITERS, ARGON2_MEM_KIB, 1, 19, true), "AES")

    private fun dpProtect(d: ByteArray) =
        com.sun.jna.platform.win32.Crypt32Util.cryptProtectData(d)
    private fun dpUnprotect(d: ByteArray) =
        com.sun.jna.platform.win32.Crypt32Util.cryptUnprotectData(d)

    /** Store [record] (the kdbx bytes that open with [duressPassword]) for [vaultPath]. */
    fun set(vaultPath: String, duressPassword: String, record: ByteArray): Boolean = runCatching {
        val salt = Crypto.randomBytes(16)
        val key = keyFrom(duressPassword, salt)
        val enc = Cipher.getInstance("AES/GCM/NoPadding").apply { init(Cipher.ENCRYPT_MODE, key) }
        val ct = enc.doFinal(record)
        val iv = enc.iv
        // Same 16 + 12 + ciphertext layout as the erase marker, so openRecord can share the
        // offsets.
        var blob = salt + iv + ct
        if (dpapi) blob = dpProtect(blob)
        val f = fileFor(vaultPath)
        f.writeBytes(blob)
        restrictToOwner(f)
        DuressAnchor.write(hashHex(vaultPath), blob)  // backup copy in the anchor
        true
    }.getOrDefault(false)

    private fun openRecord(password: String, blob: ByteArray): ByteArray {
        val salt = blob.copyOfRange(0, 16)
        val nonce = blob.copyOfRange(16, 28)
        val ct = blob.copyOfRange(28, blob.size)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, keyFrom(password, salt), GCMParameterSpec(128, nonce))
        return cipher.doFinal(ct)
    }

    /** Decrypt the duress record with [password]; null if there's no record or
     *  the password is wrong (a wrong password is indistinguishable from no duress).
     *  If the local file can't be used, recover from the anchor and re-plant the file. */
    fun load(vaultPath: String, password: String): ByteArray? {
        val f = fileFor(vaultPath)
        val key = hashHex(vaultPath)
        // A restored file is still verified below; if it cannot be opened the anchor is tried
        // directly, so a corrupt local file does not hide a good anchor copy.
        ensureFileRestored(f, key) // self-heal a missing file
        val fromFile = runCatching {
            if (!f.isFile) return@runCatching null
            var blob = f.readBytes()
            if (dpapi) blob = dpUnprotect(blob)
            openRecord(password, blob)
        }.getOrNull()
        // A null here covers both a missing file and a wrong password, so the anchor is always
        // tried as a second chance.
        if (fromFile != null) return fromFile
        return runCatching {
            var blob = DuressAnchor.read(key) ?: return@runCatching null
            if (dpapi) blob = dpUnprotect(blob)
            val plain = openRecord(password, blob)
            // Re-plant the file from the anchor so later unlocks are fast again.
            runCatching { f.writeBytes(if (dpapi) dpProtect(blob) else blob); restrictToOwner(f) }
            plain
        }.getOrNull()
    }
}
