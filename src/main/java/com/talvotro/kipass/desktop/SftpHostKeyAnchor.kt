package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.Locale

/**
 * Platform-secret-store persistence for the SFTP server host-key anchor
 * (SftpHostKeyGuard):
 *  • Windows → registry under HKCU (fixed service path, value per anchor key)
 *  • macOS   → Keychain via JNA
 *  • Linux   → secret-tool (libsecret)
 *
 * Every call is best-effort: failures are swallowed and reads yield null.
 */
internal object SftpHostKeyAnchor {

    /**
     * Recomputed on each access; an unknown or missing os.name gives an empty string, which
     * matches no store.
     */
    private val os: String get() = System.getProperty("os.name")?.lowercase(Locale.ROOT).orEmpty()

    fun read(key: String): String? = when {
        os.contains("win")   -> WindowsStore.read(key)
        os.contains("mac")   -> MacStore.read(key)
        os.contains("linux") -> LinuxStore.read(key)
        else                 -> null
    }

    /**
     * Separate ifs rather than when, so a name matching several substrings writes to each matching
     * store.
     */
    fun write(key: String, value: String) {
        if (os.contains("win"))   WindowsStore.write(key, value)
        if (os.contains("mac"))   MacStore.write(key, value)
        if (os.contains("linux")) LinuxStore.write(key, value)
    }

    fun clear(key: String) {
        if (os.contains("win"))   WindowsStore.clear(key)
        if (os.contains("mac"))   MacStore.clear(key)
        if (os.contains("linux")) LinuxStore.clear(key)
    }

    private object WindowsStore {
        private const val KEY_PATH = "Software\\Kipass\\SftpHostKeyGuard"
        fun read(key: String): String? = runCatching {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key)
        }.getOrNull()
        fun write(key: String, value: String) { runCatching {
            // The key is created first because setting a value under a missing path fails;
            // creating an existing key is harmless.
            Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
            Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key, value)
        } }
        fun clear(key: String) { runCatching {
            Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key)
        } }
    }

    private object MacStore {
        private interface SecurityLib : Library {
            fun SecKeychainAddGenericPassword(
                keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray,
                passwordLength: Int, passwordData: ByteArray, itemRef: PointerByReference?,
            ): Int
            fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray,
                passwordLength: IntByReference?, passwordData: PointerByReference?, itemRef: PointerByReference?,
            ): Int
            fun SecKeychainItemModifyAttributesAndData(
                itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray?,
            ): Int
            fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)
            fun SecKeychainItemDelete(itemRef: Pointer): Int
        }

        /**
         * Loaded lazily so the Security framework is only bound when a Keychain call is actually
         * made on macOS.
         */
        private val lib: SecurityLib by lazy { Native.load("Security", SecurityLib::class.java) }
        /**
         * Service name and account are passed as UTF-8 byte arrays with explicit lengths, not
         * NUL-terminated strings.
         */
        private val SERVICE: ByteArray = "com.talvotro.kipass.sftphostkeyguard".toByteArray(Charsets.UTF_8)
        private const val ERR_OK = 0

        fun read(key: String): String? = runCatching {
            val acct = key.toByteArray(Charsets.UTF_8)
            val pwdLen = IntByReference()
            val pwdData = PointerByReference()
            val st = lib.SecKeychainFindGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, pwdLen, pwdData, null)
            // A non-zero status, including item-not-found, yields null; the non-local return exits
            // read itself, not only the runCatching block.
            if (st != ERR_OK) return null
            // The Keychain allocates the returned data; it is copied out before being released
            // with SecKeychainItemFreeContent, so the bytes must be read first.
            val bytes = pwdData.value.getByteArray(0, pwdLen.value)
            lib.SecKeychainItemFreeContent(null, pwdData.value)
            String(bytes, Charsets.UTF_8)
        }.getOrNull()

        fun write(key: String, value: String) { runCatching {
            val acct = key.toByteArray(Charsets.UTF_8)
            val pw = value.toByteArray(Charsets.UTF_8)
            val itemRef = PointerByReference()
            // Passing itemRef but no password buffers only locates the item, so an existing anchor
            // is overwritten in place instead of adding a duplicate.
            val st = lib.SecKeychainFindGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemRef)
            if (st == ERR_OK) {
                lib.SecKeychainItemModifyAttributesAndData(itemRef.value, null, pw.size, pw)
            } else {
                lib.SecKeychainAddGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, pw.size, pw, null)
            }
        } }

        fun clear(key: String) { runCatching {
            val acct = key.toByteArray(Charsets.UTF_8)
            val itemRef = PointerByReference()
            val st = lib.SecKeychainFindGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemRef)
            if (st == ERR_OK) lib.SecKeychainItemDelete(itemRef.value)
        } }
    }

    private object LinuxStore {
        private const val SERVICE = "kipass-sftphostkeyguard"
        fun read(key: String): String? = runCatching {
            val p = ProcessBuilder("secret-tool", "lookup", "service", SERVICE, "account", key).start()
            val out = p.inputStream.readBytes()
            // A non-zero exit, such as no matching item, is treated as absent; output is read
            // before waitFor so a full pipe cannot block the child.
            if (p.waitFor() != 0) return null
            // Trailing newlines are stripped, and an empty result is reported as null rather than
            // an empty string.
            String(out, Charsets.UTF_8).trimEnd('\n').ifEmpty { null }
        }.getOrNull()
        fun write(key: String, value: String) { runCatching {
            val p = ProcessBuilder(
                "secret-tool", "store", "--label=Kipass SFTP host-key anchor",
                "service", SERVICE, "account", key,
            ).redirectErrorStream(true).start()
            // The secret goes through stdin rather than argv so it never shows in the process
            // list; closing the stream signals end of input.
            p.outputStream.use { it.write(value.toByteArray(Charsets.UTF_8)) }
            p.waitFor()
        } }
        fun clear(key: String) { runCatching {
            ProcessBuilder("secret-tool", "clear", "service", SERVICE, "account", key).start().waitFor()
        } }
    }
}
