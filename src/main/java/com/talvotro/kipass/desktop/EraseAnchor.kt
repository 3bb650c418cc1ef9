package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.security.MessageDigest

/**
 * OS-level anchor for the erase-on-consecutive-failures guard, stored outside the app's own
 * preferences: the Windows registry, the macOS keychain or the Linux secret service.
 *
 * Holds a single value per vault, `"<threshold>|<fails>"`.
 *
 * Best-effort by design: any failure returns null/no-ops quietly.
 */
object EraseAnchor {
    /**
     * Substring match on the lowercased os.name; a null property counts as no match, so read
     * returns null and write and clear do nothing.
     */
    private fun isWindows(): Boolean = System.getProperty("os.name")?.lowercase()?.contains("win") ?: false
    private fun isMac(): Boolean = System.getProperty("os.name")?.lowercase()?.contains("mac") ?: false
    private fun isLinux(): Boolean = System.getProperty("os.name")?.lowercase()?.contains("linux") ?: false

    /** Deterministic per-vault custom value name, so one vault's anchor can't clobber another's. */
    private fun account(vaultPath: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(vaultPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

    /** Returns the anchored `(threshold, fails)` pair, or null if unavailable/absent. */
    fun read(vaultPath: String): Pair<Int, Int>? {
        val raw = when {
            isWindows() -> WindowsStore.read(account(vaultPath))
            isMac() -> MacStore.read(account(vaultPath))
            isLinux() -> LinuxStore.read(account(vaultPath))
            else -> null
        } ?: return null
        // A value without a second field, or with a non-integer field, reads as absent rather than
        // failing, so a malformed anchor behaves like no anchor.
        val parts = raw.split("|")
        val interval = parts.getOrNull(0)?.toIntOrNull() ?: return null
        val fails = parts.getOrNull(1)?.toIntOrNull() ?: return null
        return Pair(interval, fails)
    }

    fun write(vaultPath: String, threshold: Int, fails: Int) {
        val value = "$threshold|$fails"
        // The three checks are independent, so an os.name matching more than one substring would
        // write to each matching store; an unmatched OS writes nothing.
        if (isWindows()) WindowsStore.write(account(vaultPath), value)
        if (isMac()) MacStore.write(account(vaultPath), value)
        if (isLinux()) LinuxStore.write(account(vaultPath), value)
    }

    fun clear(vaultPath: String) {
        val account = account(vaultPath)
        if (isWindows()) WindowsStore.clear(account)
        if (isMac()) MacStore.clear(account)
        if (isLinux()) LinuxStore.clear(account)
    }

    /** Windows: string values under a Kipass-owned registry key in HKCU. */
    private object WindowsStore {
        private const val KEY_PATH = "Software\\Kipass\\EraseGuard"

        fun read(account: String): String? = try {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, account)
        } catch (_: Throwable) {
            null
        }

        fun write(account: String, value: String) {
            try {
                // Creating the key first lets the first write succeed when the key does not yet
                // exist; the value set is a plain string under HKCU.
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, account, value)
            } catch (_: Throwable) {
            }
        }

        fun clear(account: String) {
            try {
                // Deleting a value that is absent throws, which the catch turns into a no-op.
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, account)
            } catch (_: Throwable) {
            }
        }
    }

    /** macOS: generic-password item in the default keychain. */
    private object MacStore {
        private val lib: SecurityLib by lazy {
            Native.load("Security", SecurityLib::class.java)
        }

        private val SERVICE = "com.talvotro.kipass.eraseguard".toByteArray(Charsets.UTF_8)
        private const val ERR_OK = 0

        fun read(account: String): String? = try {
            val acct = account.toByteArray(Charsets.UTF_8)
            val password = IntByReference()
            val passwordData = PointerByReference()
            val status = lib.SecKeychainFindGenericPassword(
                null,
                SERVICE.size, SERVICE,
                acct.size, acct,
                password, passwordData, null,
            )
            if (status != ERR_OK) {
                null
            } else {
                // The returned buffer is not NUL-terminated, so exactly password.value bytes are
                // copied before the buffer is handed back to the Security framework.
                val value =
                    passwordData.value.getByteArray(0, password.value).toString(Charsets.UTF_8)
                // The copy is taken first because the pointed-to memory is released here and must
                // not be read afterwards.
                lib.SecKeychainItemFreeContent(null, passwordData.value)
                value
            }
        } catch (_: Throwable) {
            null
        }

        fun write(account: String, value: String) {
            try {
                val acct = account.toByteArray(Charsets.UTF_8)
                val pw = value.toByteArray(Charsets.UTF_8)
                val itemRef = PointerByReference()
                // Passing null for the password outputs asks only for the item reference, used to
                // update in place; adding an item that already exists would fail instead of
                // replacing it.
                val exists = lib.SecKeychainFindGenericPassword(
                    null,
                    SERVICE.size, SERVICE,
                    acct.size, acct,
                    null, null, itemRef,
                ) == ERR_OK
                if (exists) {
                    // A null attribute list changes only the stored data, keeping service and
                    // account as they are.
                    lib.SecKeychainItemModifyAttributesAndData(itemRef.value, null, pw.size, pw)
                } else {
                    lib.SecKeychainAddGenericPassword(
                        null,
                        SERVICE.size, SERVICE,
                        acct.size, acct,
                        pw.size, pw, null,
                    )
                }
            } catch (_: Throwable) {
            }
        }

        fun clear(account: String) {
            try {
                val acct = account.toByteArray(Charsets.UTF_8)
                val itemRef = PointerByReference()
                val status = lib.SecKeychainFindGenericPassword(
                    null,
                    SERVICE.size, SERVICE,
                    acct.size, acct,
                    null, null, itemRef,
                )
                if (status == ERR_OK) {
                    // Only an item actually found is deleted; an absent item makes clear a no-op.
                    lib.SecKeychainItemDelete(itemRef.value)
                }
            } catch (_: Throwable) {
            }
        }

        private interface SecurityLib : Library {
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

            fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)

            fun SecKeychainItemDelete(itemRef: Pointer): Int
        }
    }

    /** Linux: `secret-tool` (libsecret); available when a desktop keyring is running, null otherwise. */
    private object LinuxStore {
        private const val SERVICE = "kipass-eraseguard"

        fun read(account: String): String? = try {
            val process = ProcessBuilder(
                "secret-tool", "lookup", "service", SERVICE, "account", account,
            ).start()
            // Output is read fully before waitFor so the child cannot block on a full pipe while
            // this waits for it to exit.
            val out = process.inputStream.readBytes()
            val exit = process.waitFor()
            // secret-tool ends its output with a newline; a nonzero exit means no matching item,
            // and an empty result is treated the same way.
            if (exit != 0) null else out.toString(Charsets.UTF_8).trimEnd('\n').ifEmpty { null }
        } catch (_: Throwable) {
            null
        }

        fun write(account: String, value: String) {
            try {
                // Error output is merged into stdout, which is never read; waitFor only blocks
                // until the tool exits.
                val process = ProcessBuilder(
                    "secret-tool", "store",
                    "--label=Kipass erase-guard anchor",
                    "service", SERVICE, "account", account,
                ).redirectErrorStream(true).start()
                // The secret is sent on stdin, not as an argument, and closing the stream marks
                // its end so secret-tool can finish storing.
                process.outputStream.use { it.write(value.toByteArray(Charsets.UTF_8)) }
                process.waitFor()
            } catch (_: Throwable) {
            }
        }

        fun clear(account: String) {
            try {
                ProcessBuilder("secret-tool", "clear", "service", SERVICE, "account", account)
                    .start()
                    .waitFor()
            } catch (_: Throwable) {
            }
        }
    }
}
