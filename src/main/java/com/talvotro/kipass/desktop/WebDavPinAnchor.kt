package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.io.OutputStream

// Small OS-native store for the WebDAV certificate-pin guard. Keeps the pinned
// SPKI value under a caller-chosen key, outside the app's own files:
//   - Windows: HKCU registry
//   - macOS:   Keychain  (SecKeychainAddGenericPassword via JNA)
//   - Linux:   Secret Service (`secret-tool`)
// Best-effort: if the native store is unavailable, read() returns null and
// write()/clear() do nothing rather than throwing.
internal object WebDavPinAnchor {

    fun read(key: String): String? = when {
        isWindows() -> WindowsStore.read(key)
        isMac() -> MacStore.read(key)
        isLinux() -> LinuxStore.read(key)
        else -> null
    }

    /**
     * Each platform check runs on its own, so a name matching two checks writes to both stores;
     * read() stops at the first match.
     */
    fun write(key: String, spki: String) {
        if (isWindows()) WindowsStore.write(key, spki)
        if (isMac()) MacStore.write(key, spki)
        if (isLinux()) LinuxStore.write(key, spki)
    }

    fun clear(key: String) {
        if (isWindows()) WindowsStore.clear(key)
        if (isMac()) MacStore.clear(key)
        if (isLinux()) LinuxStore.clear(key)
    }

    /**
     * Matching is on a lowercase substring of "os.name"; a missing property counts as no match.
     */
    private fun isWindows() = System.getProperty("os.name")?.lowercase()?.contains("win") == true
    private fun isMac() = System.getProperty("os.name")?.lowercase()?.contains("mac") == true
    private fun isLinux() = System.getProperty("os.name")?.lowercase()?.contains("linux") == true

    // ── Windows: HKCU\Software\Kipass\WebDavPinGuard ──
    private object WindowsStore {
        private const val KEY_PATH = "Software\\Kipass\\WebDavPinGuard"

        /**
         * A missing key, missing value or non-Windows registry failure all become null.
         */
        fun read(key: String): String? = runCatching {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key)
        }.getOrNull()

        fun write(key: String, value: String) {
            runCatching {
                // Creating the key first lets the first write succeed when the path does not exist
                // yet.
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key, value)
            }
        }

        fun clear(key: String) {
            runCatching {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key)
            }
        }
    }

    // ── macOS: Keychain via JNA ──
    private object MacStore {
        /**
         * Loaded lazily so the native library is only touched on macOS, and a load failure
         * surfaces inside runCatching.
         */
        private val lib by lazy { Native.load("Security", SecurityLib::class.java) }
        private val SERVICE: ByteArray = "com.talvotro.kipass.webdavpinguard".toByteArray(Charsets.UTF_8)

        fun read(key: String): String? = runCatching {
            val acct = key.toByteArray(Charsets.UTF_8)
            val pwdLen = IntByReference()
            val pwdData = PointerByReference()
            val st = lib.SecKeychainFindGenericPassword(
                null, SERVICE.size, SERVICE, acct.size, acct, pwdLen, pwdData, null
            )
            // A non-zero status, including item-not-found, reads as no pin.
            if (st != ERR_OK) return@runCatching null
            val bytes = pwdData.value.getByteArray(0, pwdLen.value)
            // The buffer comes from the Security framework and must be freed there once copied.
            lib.SecKeychainItemFreeContent(null, pwdData.value)
            String(bytes, Charsets.UTF_8)
        }.getOrNull()

        fun write(key: String, value: String) {
            runCatching {
                val acct = key.toByteArray(Charsets.UTF_8)
                val pw = value.toByteArray(Charsets.UTF_8)
                val itemRef = PointerByReference()
                val find = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemRef
                )
                // An existing item is updated in place, because adding a second item with the same
                // service and account would fail.
                if (find == ERR_OK) {
                    lib.SecKeychainItemModifyAttributesAndData(itemRef.value, null, pw.size, pw)
                } else {
                    lib.SecKeychainAddGenericPassword(
                        null, SERVICE.size, SERVICE, acct.size, acct, pw.size, pw, null
                    )
                }
            }
        }

        fun clear(key: String) {
            runCatching {
                val acct = key.toByteArray(Charsets.UTF_8)
                val itemRef = PointerByReference()
                val find = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemRef
                )
                if (find == ERR_OK) lib.SecKeychainItemDelete(itemRef.value)
            }
        }

        private const val ERR_OK = 0

        private interface SecurityLib : Library {
            fun SecKeychainAddGenericPassword(
                keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray,
                passwordLength: Int, passwordData: ByteArray,
                itemRef: PointerByReference?,
            ): Int

            fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray,
                passwordLength: IntByReference?, passwordData: PointerByReference?,
                itemRef: PointerByReference?,
            ): Int

            fun SecKeychainItemModifyAttributesAndData(
                itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray?,
            ): Int

            fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)

            fun SecKeychainItemDelete(itemRef: Pointer): Int
        }
    }

    // ── Linux: Secret Service via `secret-tool` ──
    private object LinuxStore {
        private const val SERVICE = "kipass-webdavpinguard"

        fun read(key: String): String? = runCatching {
            val p = ProcessBuilder(
                "secret-tool", "lookup", "service", SERVICE, "account", key
            ).start()
            val out = p.inputStream.readBytes()
            if (p.waitFor() != 0) return@runCatching null
            // The tool ends output with a newline; an empty result counts as no pin.
            String(out, Charsets.UTF_8).trimEnd('\n').ifEmpty { null }
        }.getOrNull()

        fun write(key: String, value: String) {
            runCatching {
                val p = ProcessBuilder(
                    "secret-tool", "store", "--label=Kipass WebDAV pin anchor",
                    "service", SERVICE, "account", key
                ).redirectErrorStream(true).start()
                // The secret is passed on stdin, not as an argument, and closing the stream ends
                // the input so the tool can finish.
                p.outputStream.use { os: OutputStream -> os.write(value.toByteArray(Charsets.UTF_8)) }
                // The exit status is ignored, so a failed store goes unnoticed here.
                p.waitFor()
            }
        }

        fun clear(key: String) {
            runCatching {
                ProcessBuilder(
                    "secret-tool", "clear", "service", SERVICE, "account", key
                ).start().waitFor()
            }
        }
    }
}
