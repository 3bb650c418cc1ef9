package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Desktop-only anchor for the audit-log chain tip — defense in depth against
 * **whole-chain substitution** (truncating the tail AND rewriting the remainder
 * to recompute a self-consistent chain). The local chain is the master copy;
 * this just lets you raise a red flag if it is replaced wholesale.
 *
 * The anchored value is only the tip hash (no record content), stored in a
 * **per-OS store**:
 *
 *  - **Windows** — a string value under the current user's registry hive (HKCU).
 *  - **macOS — Keychain**, via the native Security framework (JNA), as a
 *    generic-password item.
 *  - **Linux** — the Secret Service via `secret-tool`, honoring whatever
 *    keyring your session provides.
 *
 * Best-effort throughout: every call degrades to a no-op rather than throwing,
 * since the anchor is advisory.
 */
object AuditAnchor {

    private val isWindows: Boolean
        get() = System.getProperty("os.name").orEmpty().lowercase().contains("win")
    private val isMac: Boolean
        get() = System.getProperty("os.name").orEmpty().lowercase().contains("mac")
    private val isLinux: Boolean
        get() = System.getProperty("os.name").orEmpty().lowercase().contains("linux")

    /** The last anchored tip hash, or null if none stored / unsupported / read failed. */
    fun read(): String? = when {
        isWindows -> WindowsAnchor.read()
        isMac -> MacAnchor.read()
        isLinux -> LinuxAnchor.read()
        else -> null
    }

    /**
     * Starts storing [tipHash]. Returns `false` on Linux, where the store runs
     * asynchronously (the Secret Service can wait on a keyring-unlock prompt) and
     * success is signalled via [AuditLog.anchorWritten]; returns `true` otherwise,
     * after the synchronous best-effort store has been attempted.
     */
    fun write(tipHash: String): Boolean {
        // The checks are independent ifs, but an os.name containing both "win" and "mac" would run
        // two stores; in practice at most one matches.
        if (isWindows) WindowsAnchor.write(tipHash)
        if (isMac) MacAnchor.write(tipHash)
        if (isLinux) LinuxAnchor.write(tipHash)
        // Linux returns false even though the store was queued; callers learn of success only
        // through AuditLog.anchorWritten.
        return !isLinux
    }

    /** Removes the stored anchor (on disable / keystore reset). */
    fun clear() {
        if (isWindows) WindowsAnchor.clear()
        if (isMac) MacAnchor.clear()
        if (isLinux) LinuxAnchor.clear()
    }

    // -- Windows: HKCU registry value ------------------------------------------
    private object WindowsAnchor {
        private const val KEY_PATH = "Software\\Kipass\\AuditLog"
        private const val VALUE_NAME = "ChainTip"

        /**
         * Any failure, including a missing key or value, yields null.
         */
        fun read(): String? = runCatching {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, VALUE_NAME)
        }.getOrNull()

        fun write(tipHash: String) {
            runCatching {
                // Creating the key first is needed because setting a value under a missing key
                // fails; creating an existing key is harmless.
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, VALUE_NAME, tipHash)
            }
        }

        fun clear() {
            runCatching { Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, VALUE_NAME) }
        }
    }

    // -- macOS: Keychain via the native Security framework (JNA) --------------
    // macOS only. The tip is a generic-password item in the default keychain.
    private object MacAnchor {

        private interface SecurityLib : Library {
            fun SecKeychainAddGenericPassword(
                keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
                accountNameLength: Int, accountName: ByteArray,
                passwordLength: Int, passwordData: ByteArray, itemRef: PointerByReference?,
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

        /**
         * Loaded lazily so the native framework is only touched on macOS, when a Mac method is
         * first called.
         */
        private val lib: SecurityLib by lazy { Native.load("Security", SecurityLib::class.java) }
        private val SERVICE = "com.talvotro.kipass.auditlog".toByteArray(Charsets.UTF_8)
        private val ACCOUNT = "chain-tip".toByteArray(Charsets.UTF_8)
        private const val ERR_OK = 0

        fun read(): String? = runCatching {
            val pwdLen = IntByReference()
            val pwdData = PointerByReference()
            val st = lib.SecKeychainFindGenericPassword(
                null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT,
                pwdLen, pwdData, null,
            )
            if (st != ERR_OK) null
            else {
                // The returned buffer is owned by the Security framework; it is copied first and
                // then released with SecKeychainItemFreeContent.
                val bytes = pwdData.value.getByteArray(0, pwdLen.value)
                lib.SecKeychainItemFreeContent(null, pwdData.value)
                String(bytes, Charsets.UTF_8)
            }
        }.getOrNull()

        fun write(tipHash: String) {
            runCatching {
                val pw = tipHash.toByteArray(Charsets.UTF_8)
                val itemRef = PointerByReference()
                val found = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT, null, null, itemRef,
                )
                // Adding when an item already exists fails, so an existing item is modified in
                // place and add is used only when lookup fails.
                if (found == ERR_OK) {
                    // Passing a null attribute list changes only the password data, leaving
                    // service and account as they are.
                    lib.SecKeychainItemModifyAttributesAndData(itemRef.value, null, pw.size, pw)
                } else {
                    lib.SecKeychainAddGenericPassword(
                        null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT, pw.size, pw, null,
                    )
                }
            }
        }

        fun clear() {
            runCatching {
                val itemRef = PointerByReference()
                val found = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT, null, null, itemRef,
                )
                // Deleting only when lookup succeeds makes clear() a no-op when no item exists.
                if (found == ERR_OK) lib.SecKeychainItemDelete(itemRef.value)
            }
        }
    }

    // -- Linux: Secret Service via secret-tool ---------------------------------
    private object LinuxAnchor {
        private const val SERVICE = "kipass-auditlog"
        private const val ACCOUNT = "chain-tip"
        private const val ANCHOR_TIMEOUT_S = 3L

        // Read stays synchronous: it is a quick `lookup` bounded by a short timeout.
        fun read(): String? = runCatching {
            val p = ProcessBuilder("secret-tool", "lookup", "service", SERVICE, "account", ACCOUNT).start()
            // On timeout the process is killed and read() returns null, the same as no stored
            // anchor.
            if (!p.waitFor(ANCHOR_TIMEOUT_S, TimeUnit.SECONDS)) {
                p.destroyForcibly(); null
            } else {
                val out = p.inputStream.readBytes()
                // secret-tool exits non-zero when no matching item exists; that is treated as
                // "none stored".
                if (p.exitValue() != 0) null
                else String(out, Charsets.UTF_8).trimEnd('\n').ifEmpty { null }
            }
        }.getOrNull()

        // The store can block on a keyring-unlock prompt, so it runs off the
        // caller's thread. write() marks the latest tip as wanted and kicks a
        // single background worker that drains any newer tip and skips identical
        // re-stores before launching one secret-tool at a time. Failure is
        // reported by the absence of AuditLog.anchorWritten, never thrown.
        @Volatile private var wanted: String? = null
        @Volatile private var attempted: String? = null
        private val busy = AtomicBoolean(false)
        /**
         * A single daemon thread keeps stores ordered and never holds the JVM open at exit.
         */
        private val pool = Executors.newSingleThreadExecutor { r -> Thread(r, "kipass-audit-anchor").apply { isDaemon = true } }
        // A generous ceiling so a keyring-unlock prompt can complete, yet bounded.
        private const val STORE_TIMEOUT_S = 180L

        fun write(tipHash: String) {
            wanted = tipHash
            kick()
        }

        private fun kick() {
            // Only the caller that flips busy from false to true submits a drain, so at most one
            // drain runs or is queued at once.
            if (busy.compareAndSet(false, true)) pool.execute { drain() }
        }

        private fun drain() {
            try {
                while (true) {
                    // A null wanted means nothing has been requested yet and the loop ends.
                    val target = wanted ?: break
                    // A tip equal to the last one attempted is not stored again, even if that
                    // store failed, so a failed hash is retried only after a different tip
                    // arrives.
                    if (target == attempted) break
                    // Recorded before the store, so a write() of the same hash during a slow
                    // unlock prompt does not queue a second secret-tool run.
                    attempted = target
                    if (store(target)) AuditLog.anchorWritten(target)
                }
            } finally {
                // busy is released before re-checking wanted; clearing it after the check would
                // let a write() that landed in between find busy set, skip kick(), and leave its
                // tip unstored.
                busy.set(false)
                // Close the race where a write arrived between the exit check and the
                // clear: if a newer hash landed meanwhile, pick it up.
                val w = wanted
                // kick() only succeeds if busy is still false, so a concurrent write() that
                // already started a worker is not duplicated.
                if (w != null && w != attempted) kick()
            }
        }

        // The secret is passed as stdin (never argv); `--label` names the secret in the keyring.
        private fun store(tipHash: String): Boolean = runCatching {
            val p = ProcessBuilder(
                "secret-tool", "store", "--label=Kipass audit log integrity anchor",
                "service", SERVICE, "account", ACCOUNT,
            ).redirectErrorStream(true).start()
            // Closing stdin ends the input, which secret-tool needs before it stores; without
            // close() it would wait until the timeout.
            p.outputStream.use { it.write(tipHash.toByteArray(Charsets.UTF_8)) }
            // Exit code 0 is the only success signal; a timeout or kill counts as failure.
            if (p.waitFor(STORE_TIMEOUT_S, TimeUnit.SECONDS)) p.exitValue() == 0
            else { p.destroyForcibly(); false }
        }.getOrDefault(false)

        fun clear() {
            runCatching {
                val p = ProcessBuilder("secret-tool", "clear", "service", SERVICE, "account", ACCOUNT).start()
                // clear() does not report failure; a timed-out clear can leave the old anchor in
                // place.
                if (!p.waitFor(ANCHOR_TIMEOUT_S, TimeUnit.SECONDS)) p.destroyForcibly()
            }
        }
    }
}
