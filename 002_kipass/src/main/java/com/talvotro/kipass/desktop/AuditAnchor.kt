package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Anclaje fuera de banda del tip de la cadena tamper-evident del audit log.
 *
 * Guarda el último `chainHash` (el *tip*) en un depósito del SO, separado del
 * archivo del log.
 *
 * Uso:
 *  - [read]: tip anclado o null si no hay anclaje.
 *  - [write]: persiste el tip actual.
 *  - [clear]: borra el anclaje.
 *
 * CONTRATOS DE ÉXITO (best-effort para [write] y [clear]): un fallo de anclaje NO
 * debe romper el log. Si no hay backend seguro (headless sin keyring, etc.), no se
 * ancla nada. Todas las implementaciones nativas envuelven en try/catch y degradan
 * silenciosamente: el caller nunca se ve afectado.
 *
 * Backends por SO:
 *  - Windows: registry HKCU\Software\Kipass\AuditLog\ChainTip via JNA Advapi32Util.
 *  - macOS:   Keychain Services (SecKeychainAddGenericPassword) via JNA Security.framework.
 *  - Linux:   libsecret via `secret-tool` subprocess.
 */
object AuditAnchor {

    /**
     * Each property re-reads os.name on every access. Nothing is cached.
     */
    private val isWindows: Boolean
        get() = (System.getProperty("os.name") ?: "").lowercase().contains("win")

    private val isMac: Boolean
        get() = (System.getProperty("os.name") ?: "").lowercase().contains("mac")

    private val isLinux: Boolean
        get() = (System.getProperty("os.name") ?: "").lowercase().contains("linux")

    /** Lee el último tip anclado. Null si no hay entrada o el SO no tiene backend seguro. */
    fun read(): String? = when {
        // The first matching platform wins. When no name matches, there is no backend and the
        // result is null.
        isWindows -> WindowsAnchor.read()
        isMac -> MacAnchor.read()
        isLinux -> LinuxAnchor.read()
        else -> null
    }

    /** Persiste el tip actual. No-op en plataformas no soportadas o si el backend falla. */
    fun write(tipHash: String) {
        // These are independent ifs rather than a when. Each backend swallows its own failures, so
        // write never throws to the caller.
        if (isWindows) WindowsAnchor.write(tipHash)
        if (isMac) MacAnchor.write(tipHash)
        if (isLinux) LinuxAnchor.write(tipHash)
    }

    /** Borra el anclaje — el próximo read retorna null. */
    fun clear() {
        if (isWindows) WindowsAnchor.clear()
        if (isMac) MacAnchor.clear()
        if (isLinux) LinuxAnchor.clear()
    }

    /** Windows registry: HKCU\Software\Kipass\AuditLog\ChainTip */
    private object WindowsAnchor {
        private const val KEY_PATH = "Software\\Kipass\\AuditLog"
        private const val VALUE_NAME = "ChainTip"

        /**
         * Any failure gives null, including a missing key or value and a JNA error. Callers cannot
         * tell "no anchor" from "unreadable".
         */
        fun read(): String? = runCatching {
            Advapi32Util.registryGetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, VALUE_NAME)
        }.getOrNull()

        fun write(tipHash: String) {
            runCatching {
                // The key is created first so that setting the value works on the first run, when
                // the path does not exist yet.
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, KEY_PATH)
                Advapi32Util.registrySetStringValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, VALUE_NAME, tipHash)
            }
        }

        fun clear() {
            runCatching {
                // Only the value is deleted. The key stays, and a later write recreates the value
                // in it.
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, KEY_PATH, VALUE_NAME)
            }
        }
    }

    /** macOS Keychain: Keychain Services Generic Password via JNA Security.framework. */
    private object MacAnchor {
        /**
         * This is lazy so Security is loaded only when a Mac path runs. Other platforms never try
         * to load the framework.
         */
        private val lib: SecurityLib by lazy {
            Native.load("Security", SecurityLib::class.java)
        }

        private val SERVICE: ByteArray = "com.talvotro.kipass.auditlog".toByteArray()
        private val ACCOUNT: ByteArray = "chain-tip".toByteArray()

        private const val ERR_OK = 0

        /**
         * The `return null` inside the inline runCatching lambda returns from read itself.
         */
        fun read(): String? = runCatching {
            val pwdLen = IntByReference()
            val pwdData = PointerByReference()
            val st = lib.SecKeychainFindGenericPassword(
                null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT,
                pwdLen, pwdData, null,
            )
            if (st != ERR_OK) return null
            // The bytes are copied into the JVM heap before the native buffer is freed. Reading
            // after the free would touch released memory.
            val bytes = pwdData.value.getByteArray(0, pwdLen.value)
            lib.SecKeychainItemFreeContent(null, pwdData.value)
            // This decodes with the platform default charset, the same one used by toByteArray in
            // write.
            String(bytes)
        }.getOrNull()

        fun write(tipHash: String) {
            runCatching {
                val pw = tipHash.toByteArray()
                val itemRef = PointerByReference()
                // Only itemRef is requested here. Length and data are null, so the secret content
                // is not fetched just to test whether the item exists.
                val st = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT,
                    null, null, itemRef,
                )
                if (st == ERR_OK) {
                    // Ya existe el item → actualiza.
                    lib.SecKeychainItemModifyAttributesAndData(itemRef.value, null, pw.size, pw)
                } else {
                    // Crea nuevo item.
                    lib.SecKeychainAddGenericPassword(
                        null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT,
                        pw.size, pw, null,
                    )
                }
            }
        }

        fun clear() {
            runCatching {
                val itemRef = PointerByReference()
                val st = lib.SecKeychainFindGenericPassword(
                    null, SERVICE.size, SERVICE, ACCOUNT.size, ACCOUNT,
                    null, null, itemRef,
                )
                // Delete is attempted only when the lookup found an item. A missing item leaves
                // nothing to clear.
                if (st == ERR_OK) lib.SecKeychainItemDelete(itemRef.value)
            }
        }

        /**
         * JNA entry-point para Security.framework (Keychain Services). Solo se carga
         * vía [lib], es decir, en macOS.
         */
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
    }

    /** Linux libsecret: `secret-tool` subprocess (standard GNOME keyring tool). */
    private object LinuxAnchor {
        private const val SERVICE = "kipass-auditlog"
        private const val ACCOUNT = "chain-tip"

        fun read(): String? = runCatching {
            val p = ProcessBuilder(
                "secret-tool", "lookup", "service", SERVICE, "account", ACCOUNT,
            ).start()
            // The whole output is drained before waitFor. Waiting first could block if the child
            // filled its stdout pipe.
            val out = p.inputStream.readBytes()
            if (p.waitFor() != 0) return null
            // The trailing newline is stripped. Empty output counts as no anchor.
            String(out).trimEnd('\n').ifEmpty { null }
        }.getOrNull()

        fun write(tipHash: String) {
            runCatching {
                val p = ProcessBuilder(
                    "secret-tool", "store",
                    "--label=Kipass audit log integrity anchor",
                    "service", SERVICE, "account", ACCOUNT,
                ).redirectErrorStream(true).start()
                // The secret goes through stdin, not argv. Closing the stream via use marks the
                // end of the input that secret-tool stores.
                p.outputStream.use { it.write(tipHash.toByteArray()) }
                // The exit code is ignored, which keeps write best-effort.
                p.waitFor()
            }
        }

        fun clear() {
            runCatching {
                val p = ProcessBuilder(
                    "secret-tool", "clear", "service", SERVICE, "account", ACCOUNT,
                ).start()
                p.waitFor()
            }
        }
    }
}
