package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.Base64

/**
 * Duress-guard anchor: persists an opaque blob in the host platform's store:
 *   - **Windows** → `HKCU\Software\Kipass\DuressGuard` binary value
 *   - **macOS**   → login-keychain generic-password item (Security framework via JNA)
 *   - **Linux**   → libsecret `secret-tool` (base64 payload)
 *
 * Every backend call is wrapped so any failure degrades to "anchor absent" rather than throwing.
 */
@Suppress("TooGenericExceptionCaught")
internal object DuressAnchor {
    /**
     * These are re-read on every call, and an unmatched OS falls through to read returning null
     * and write or clear doing nothing.
     */
    private val osName: String get() = System.getProperty("os.name").orEmpty().lowercase()
    private val isWindows get() = osName.contains("win")
    private val isMac get() = osName.contains("mac")
    private val isLinux get() = osName.contains("linux")

    /** Current anchor blob, or null if never stored or unreadable. */
    fun read(key: String): ByteArray? =
        when {
            isWindows -> WindowsStore.read(key)
            isMac -> MacStore.read(key)
            isLinux -> LinuxStore.read(key)
            else -> null
        }

    /** Set / overwrite the blob. */
    fun write(key: String, blob: ByteArray) {
        // Separate ifs rather than when: an os.name matching more than one substring would write
        // to each matching store.
        if (isWindows) WindowsStore.write(key, blob)
        if (isMac) MacStore.write(key, blob)
        if (isLinux) LinuxStore.write(key, blob)
    }

    /** Drop the anchor. */
    fun clear(key: String) {
        if (isWindows) WindowsStore.clear(key)
        if (isMac) MacStore.clear(key)
        if (isLinux) LinuxStore.clear(key)
    }

    // ── Windows: HKCU registry binary value ──────────────────────────────────────────────────
    private object WindowsStore {
        private const val KEY_PATH = """Software\Kipass\DuressGuard"""

        fun read(key: String): ByteArray? =
            runCatching {
                // A missing key or value throws, and runCatching turns that into null.
                Advapi32Util.registryGetBinaryValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key)
            }.getOrNull()

        fun write(
            key: String,
            blob: ByteArray,
        ) {
            runCatching {
                // The key is created first because setting a value under an absent key fails.
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
                Advapi32Util.registrySetBinaryValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key, blob)
            }
        }

        fun clear(key: String) {
            runCatching { Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key) }
        }
    }

    // ── macOS: login-keychain generic password ───────────────────────────────────────────────
    @Suppress("UnusedPrivateMember", "MaxLineLength", "Filename")
    private object MacStore {
        /**
         * Loaded lazily so the Security framework is only bound when a macOS call is actually
         * made.
         */
        private val lib: SecurityLib by lazy { Native.load("Security", SecurityLib::class.java) }

        private val SERVICE = "com.talvotro.kipass.duressguard".toByteArray()
        private const val ERR_OK = 0

        fun read(key: String): ByteArray? =
            runCatching {
                val acct = key.toByteArray()
                val lenOut = IntByReference()
                val dataOut = PointerByReference()
                val st =
                    lib.SecKeychainFindGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, lenOut, dataOut, null)
                if (st != ERR_OK) {
                    null
                } else {
                    // Bytes are copied out before the keychain buffer is released, because dataOut
                    // points into memory the framework owns.
                    val bytes = dataOut.value.getByteArray(0, lenOut.value)
                    // Every successful lookup that returns data must free it, or the buffer leaks.
                    lib.SecKeychainItemFreeContent(null, dataOut.value)
                    bytes
                }
            }.getOrNull()

        fun write(
            key: String,
            blob: ByteArray,
        ) {
            runCatching {
                val acct = key.toByteArray()
                val itemOut = PointerByReference()
                // Null length and data pointers fetch only the item reference, so no buffer needs
                // freeing here.
                val find = lib.SecKeychainFindGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemOut)
                // An existing item is modified in place, since adding a second one with the same
                // service and account fails.
                if (find == ERR_OK) {
                    lib.SecKeychainItemModifyAttributesAndData(itemOut.value, null, blob.size, blob)
                } else {
                    lib.SecKeychainAddGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, blob.size, blob, null)
                }
            }
        }

        fun clear(key: String) {
            runCatching {
                val acct = key.toByteArray()
                val itemOut = PointerByReference()
                val find = lib.SecKeychainFindGenericPassword(null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemOut)
                if (find == ERR_OK) lib.SecKeychainItemDelete(itemOut.value)
            }
        }

        @Suppress("ktlint:standard:function-naming")
        private interface SecurityLib : Library {
            // OSStatus is SInt32, mapped as Int.
            fun SecKeychainAddGenericPassword(
                keychain: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray,
                passwordLength: Int,
                passwordData: ByteArray,
                itemRef: PointerByReference?,
            ): Int

            fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?,
                serviceNameLength: Int,
                serviceName: ByteArray,
                accountNameLength: Int,
                accountName: ByteArray,
                passwordLength: IntByReference?,
                passwordData: PointerByReference?,
                itemRef: PointerByReference?,
            ): Int

            fun SecKeychainItemModifyAttributesAndData(
                itemRef: Pointer,
                attrList: Pointer?,
                length: Int,
                data: ByteArray?,
            ): Int

            fun SecKeychainItemFreeContent(
                attrList: Pointer?,
                data: Pointer?,
            )

            fun SecKeychainItemDelete(itemRef: Pointer): Int
        }
    }

    // ── Linux: libsecret via `secret-tool` (base64 payload) ──────────────────────────────────
    private object LinuxStore {
        private const val SERVICE = "kipass-duressguard"

        fun read(key: String): ByteArray? =
            runCatching {
                // A non-zero exit, for example when nothing is stored, gives null; bytes that are
                // not valid base64 make decode throw, which also gives null.
                val p =
                    ProcessBuilder("secret-tool", "lookup", "service", SERVICE, "account", key).start()
                val out = p.inputStream.readBytes()
                if (p.waitFor() != 0) {
                    null
                } else {
                    // Trim removes the trailing newline before base64 decoding.
                    Base64.getDecoder().decode(String(out).trim())
                }
            }.getOrNull()

        fun write(
            key: String,
            blob: ByteArray,
        ) {
            runCatching {
                val p =
                    ProcessBuilder(
                        "secret-tool",
                        "store",
                        "--label=Kipass duress-guard anchor",
                        "service",
                        SERVICE,
                        "account",
                        key,
                    ).redirectErrorStream(true).start()
                // The secret is sent on stdin as base64 because the stored value is text; closing
                // the stream marks the end of input.
                p.outputStream.use { it.write(Base64.getEncoder().encodeToString(blob).toByteArray()) }
                // The exit code is ignored, so a failed store is silent and only shows up as a
                // later null read.
                p.waitFor()
            }
        }

        fun clear(key: String) {
            runCatching {
                ProcessBuilder("secret-tool", "clear", "service", SERVICE, "account", key).start().waitFor()
            }
        }
    }
}
