package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.Crypto
import com.sun.jna.platform.win32.Crypt32Util
import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Software HMAC-SHA1 challenge-response key.
 * The secret is kept in a DPAPI-protected file on Windows, in the keychain on macOS,
 * and via secret-tool on Linux (falling back to an owner-only file).
 */
object VirtualKey {
    private const val MAC_SERVICE = "com.talvotro.kipass.vkey"
    private const val MAC_ACCOUNT = "default"
    private const val LINUX_SERVICE = "kipass-vkey"
    private const val LINUX_ACCOUNT = "default"

    private val os: String
        get() = System.getProperty("os.name")?.lowercase(Locale.ROOT) ?: ""

    private val file: File by lazy {
        val base = if (os.contains("win")) {
            File(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"), "Kipass")
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
        // Created eagerly on first access so writes into the directory do not fail.
        base.mkdirs()
        File(base, "virtualkey.key")
    }

    /** Presence of this file means challenges are zero-padded to 64 bytes. */
    private val fixedFlagFile: File by lazy { File(file.parentFile, "virtualkey.fixed") }

    private val isWindows: Boolean
        get() = os.contains("win")

    private val isMac: Boolean
        get() = os.contains("mac")

    fun exists(): Boolean = when {
        isWindows -> file.isFile
        isMac -> runCatching { VKeychain.load(MAC_SERVICE, MAC_ACCOUNT) != null }.getOrDefault(false)
        else -> runCatching {
            val p = ProcessBuilder("secret-tool", "lookup", "service", LINUX_SERVICE, "account", LINUX_ACCOUNT)
                .redirectErrorStream(true).start()
            // The output is drained before waiting so the child cannot block on a full pipe.
            p.inputStream.readBytes()
            p.waitFor() == 0 || file.isFile
        }.getOrDefault(file.isFile)
    }

    /**
     * A new 20-byte random secret replaces any existing one for this platform.
     */
    fun create(): Boolean = store(Crypto.randomBytes(20))

    fun createFromHex(hex: String): Boolean {
        val bytes = parseHex(hex) ?: return false
        return store(bytes)
    }

    private fun store(secret: ByteArray): Boolean = runCatching {
        // Keychain and secret-tool store hex text; Windows and the fallback file hold raw bytes.
        val hex = secret.joinToString("") { "%02x".format(it) }
        if (isWindows) {
            file.writeBytes(Crypt32Util.cryptProtectData(secret))
        } else if (isMac) {
            VKeychain.store(MAC_SERVICE, MAC_ACCOUNT, hex)
        } else {
            /** [secret-tool] reads the secret on stdin. */
            val stored = runCatching {
                val p = ProcessBuilder("secret-tool", "store", "--label=Kipass virtual key", "service", LINUX_SERVICE, "account", LINUX_ACCOUNT)
                    .redirectErrorStream(true).start()
                p.outputStream.use { it.write(hex.toByteArray()) }
                p.waitFor() == 0
            }.getOrDefault(false)
            if (!stored) {
                file.writeBytes(secret)
                restrictToOwner(file)
            }
        }
        true
    }.getOrDefault(false)

    private fun restrictToOwner(f: File) {
        runCatching {
            Files.setPosixFilePermissions(f.toPath(), EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE))
        }
    }

    fun exportHex(): String? = secret()?.joinToString("") { "%02x".format(it) }

    fun delete() {
        if (isMac) {
            VKeychain.delete(MAC_SERVICE, MAC_ACCOUNT)
        } else if (!isWindows) {
            runCatching { ProcessBuilder("secret-tool", "clear", "service", LINUX_SERVICE, "account", LINUX_ACCOUNT).start().waitFor() }
        }
        // The file is deleted on every platform, since Linux may have used it as a fallback.
        runCatching { file.delete() }
        runCatching { fixedFlagFile.delete() }
    }

    var fixedLength: Boolean
        get() = fixedFlagFile.isFile
        set(v) {
            runCatching {
                if (v) fixedFlagFile.writeBytes(ByteArray(0)) else fixedFlagFile.delete()
            }
        }

    /** Parses hex, ignoring whitespace and ':' separators; null if not valid hex. */
    fun parseHex(hex: String): ByteArray? {
        val clean = hex.filter { !it.isWhitespace() && it != ':' }
        // Odd lengths are rejected because each byte needs two digits, e.g. "ab:cd" gives two
        // bytes.
        if (clean.isEmpty() || clean.length % 2 != 0) return null
        if (!clean.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' }) return null
        return ByteArray(clean.length / 2) { i ->
            ((clean[i * 2].digitToInt(16) shl 4) or clean[i * 2 + 1].digitToInt(16)).toByte()
        }
    }

    private fun secret(): ByteArray? = runCatching {
        if (isWindows) {
            Crypt32Util.cryptUnprotectData(file.readBytes())
        } else if (isMac) {
            VKeychain.load(MAC_SERVICE, MAC_ACCOUNT)?.let { parseHex(it) }
        } else {
            val hex = runCatching {
                val p = ProcessBuilder("secret-tool", "lookup", "service", LINUX_SERVICE, "account", LINUX_ACCOUNT).start()
                val out = p.inputStream.readBytes()
                // Trailing newlines from secret-tool output are trimmed, and empty output counts
                // as absent.
                if (p.waitFor() != 0) null else String(out).trimEnd('\n').ifEmpty { null }
            }.getOrNull()
            // A stored keyring value takes precedence; the owner-only file is read only when
            // lookup fails or returns nothing.
            if (hex != null) parseHex(hex) else if (file.isFile) file.readBytes() else null
        }
    }.getOrNull()

    fun response(challenge: ByteArray): ByteArray? {
        // Null when no secret exists or it cannot be read or decrypted.
        val s = secret() ?: return null
        // When the flag file exists, challenges shorter than 64 bytes are zero-padded to 64 before
        // the MAC; longer ones pass through unchanged, so both modes agree at 64 bytes and above.
        val c = if (fixedLength && challenge.size < 64) challenge.copyOf(64) else challenge
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(s, "HmacSHA1"))
        return mac.doFinal(c)
    }
}
