package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.Base64
import kotlin.io.readBytes

/**
 * Blob "ancora" del Recovery Key, custodito nel credential store nativo dell'OS.
 * Best-effort e silenzioso: tutto cio' che fallisce restituisce null/no-op.
 */
internal object RecoveryAnchor {
    private fun isWindows() = (System.getProperty("os.name") ?: "").lowercase().contains("win")
    private fun isMac() = (System.getProperty("os.name") ?: "").lowercase().contains("mac")
    private fun isLinux() = (System.getProperty("os.name") ?: "").lowercase().contains("linux")

    /**
     * The OS is chosen from the os.name property, and any other OS reads null. The checks are not
     * exclusive, but the first match wins.
     */
    fun read(key: String): ByteArray? = when {
        isWindows() -> WindowsStore.read(key)
        isMac() -> MacStore.read(key)
        isLinux() -> LinuxStore.read(key)
        else -> null
    }

    /**
     * On an unrecognised OS, write and clear do nothing. Every store swallows its own failures, so
     * the caller never sees an exception.
     */
    fun write(key: String, blob: ByteArray) {
        if (isWindows()) WindowsStore.write(key, blob)
        if (isMac()) MacStore.write(key, blob)
        if (isLinux()) LinuxStore.write(key, blob)
    }

    fun clear(key: String) {
        if (isWindows()) WindowsStore.clear(key)
        if (isMac()) MacStore.clear(key)
        if (isLinux()) LinuxStore.clear(key)
    }

    /** Registry per-utente HKCU\Software\Kipass\RecoveryGuard, valore binario nominato. */
    private object WindowsStore {
        private const val KEY_PATH = "Software\\Kipass\\RecoveryGuard"

        /**
         * A missing key or value makes the registry call throw, and runCatching turns that into
         * null.
         */
        fun read(key: String): ByteArray? = runCatching {
            Advapi32Util.registryGetBinaryValue(
                WinReg.HKEY_CURRENT_USER, KEY_PATH, key,
            )
        }.getOrNull()

        fun write(key: String, blob: ByteArray) {
            runCatching {
                // The key is created first so the set call also works on a first write, before the
                // path exists.
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
                Advapi32Util.registrySetBinaryValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key, blob)
            }
        }

        fun clear(key: String) {
            runCatching { Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, key) }
        }
    }

    /**
     * Portachiavi macOS di default via la C API Security (caricata con JNA, senza CLI).
     * Best-effort.
     */
    private object MacStore {
        /**
         * The library loads lazily, so the Security framework is loaded only when a macOS store is
         * first used.
         */
        private val lib: SecurityLib by lazy { Native.load("Security", SecurityLib::class.java) }
        private val SERVICE = "com.talvotro.kipass.recoveryguard".toByteArray()
        private const val ERR_OK = 0

        fun read(key: String): ByteArray? = runCatching {
            val acct = key.toByteArray()
            val pwdLen = IntByReference()
            val pwdData = PointerByReference()
            val st = lib.SecKeychainFindGenericPassword(
                null, SERVICE.size, SERVICE, acct.size, acct, pwdLen, pwdData, null,
            )
            if (st != ERR_OK) {
                null
            } else {
                // On success the Security framework allocates the password buffer, so it is copied
                // into a JVM array before SecKeychainItemFreeContent releases it; reading after
                // the free would touch released memory.
                val bytes = pwdData.value.getByteArray(0, pwdLen.value)
                lib.SecKeychainItemFreeContent(null, pwdData.value)
                bytes
            }
        }.getOrNull()

        fun write(key: String, blob: ByteArray) {
            runCatching {
                val acct = key.toByteArray()
                val itemRef = PointerByReference()
                // Passing null for the length and data outputs asks only for the item reference,
                // so no password buffer is allocated and none needs freeing.
                val st = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemRef,
                )
                // Updating in place when the item is found matters, because adding a second item
                // with the same service and account fails with errSecDuplicateItem.
                if (st == 0) {
                    // Esiste: aggiorna solo (non lo aggiungere — errSecDuplicateItem).
                    lib.SecKeychainItemModifyAttributesAndData(itemRef.value, null, blob.size, blob)
                } else {
                    lib.SecKeychainAddGenericPassword(
                        null, SERVICE.size, SERVICE, acct.size, acct, blob.size, blob, null,
                    )
                }
            }
        }

        fun clear(key: String) {
            runCatching {
                val acct = key.toByteArray()
                val itemRef = PointerByReference()
                val st = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, acct.size, acct, null, null, itemRef,
                )
                if (st == 0) lib.SecKeychainItemDelete(itemRef.value)
            }
        }

        private interface SecurityLib : Library {
            fun SecKeychainAddGenericPassword(
                keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray, passwordLength: Int,
                passwordData: ByteArray, itemRef: PointerByReference?,
            ): Int

            fun SecKeychainFindGenericPassword(
                keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray, passwordLength: IntByReference?,
                passwordData: PointerByReference?, itemRef: PointerByReference?,
            ): Int

            fun SecKeychainItemModifyAttributesAndData(
                itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray?,
            ): Int

            fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)
            fun SecKeychainItemDelete(itemRef: Pointer): Int
        }
    }

    /**
     * Secret Service via l'utility `secret-tool` (libsecret). Il segreto (base64
     * del blob) viene passato su stdin, mai su argv.
     */
    private object LinuxStore {
        private const val SERVICE = "kipass-recoveryguard"

        fun read(key: String): ByteArray? = runCatching {
            val p = ProcessBuilder(
                "secret-tool", "lookup", "service", SERVICE, "account", key,
            ).start()
            val out = p.inputStream.readBytes()
            // The whole of stdout is read before waitFor, so a full pipe cannot block the child. A
            // nonzero exit, as when no item matches, gives null.
            if (p.waitFor() != 0) null
            else Base64.getDecoder().decode(String(out).trim())
        }.getOrNull()

        fun write(key: String, blob: ByteArray) {
            runCatching {
                // Merging stderr into stdout keeps everything on one pipe, so the process cannot
                // stall on a full, unread stderr buffer.
                val p = ProcessBuilder(
                    "secret-tool", "store", "--label=Kipass recovery-key anchor",
                    "service", SERVICE, "account", key,
                ).redirectErrorStream(true).start()
                // Closing stdin through use() is what ends the secret input; secret-tool waits on
                // stdin until EOF, and waitFor would block without the close.
                p.outputStream.use { it.write(Base64.getEncoder().encodeToString(blob).toByteArray()) }
                p.waitFor()
            }
        }

        fun clear(key: String) {
            runCatching {
                ProcessBuilder(
                    "secret-tool", "clear", "service", SERVICE, "account", key,
                ).start().waitFor()
            }
        }
    }
}
