/*
 * Stores, reads and removes a UTF-8 string as a macOS generic password keyed by service and
 * account, calling Security.framework through a JNA interface. Each method encodes both keys to
 * UTF-8 and passes their byte lengths explicitly. store throws when it fails, load reports failure
 * as null, and delete turns a thrown exception into a failed Result.
 */
package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import kotlin.text.Charsets

/**
 * Stockage natif macOS : Keychain classique via Security.framework, valeur
 * enregistrée comme mot de passe générique (service / account).
 */
object VKeychain {
    /**
     * Loading is deferred until the first store, load or delete touches the library.
     */
    private val lib: SecurityLib by lazy {
        Native.load("Security", SecurityLib::class.java)
    }
    private const val OK = 0
    /**
     * Security's status for a missing item. store takes it as the cue to add an item rather than
     * modify one.
     */
    private const val NOT_FOUND = -25300

    fun store(service: String, account: String, hex: String) {
        val svc = service.toByteArray(Charsets.UTF_8)
        val acct = account.toByteArray(Charsets.UTF_8)
        val pw = hex.toByteArray(Charsets.UTF_8)
        val item = PointerByReference()
        // Looking the item up first makes an existing entry get overwritten instead of duplicated.
        // Any status other than OK or NOT_FOUND, or a failed add or modify, throws.
        val found = lib.SecKeychainFindGenericPassword(null, svc.size, svc, acct.size, acct, null, null, item)
        val st = when (found) {
            NOT_FOUND -> lib.SecKeychainAddGenericPassword(null, svc.size, svc, acct.size, acct, pw.size, pw, null)
            // On a hit, item holds the found reference. Only its data is replaced, and passing
            // null for the attribute list leaves the attributes unchanged.
            OK -> lib.SecKeychainItemModifyAttributesAndData(item.value, null, pw.size, pw)
            else -> found
        }
        check(st == OK) { "Keychain store failed with status $st" }
    }

    /** La valeur stockée, ou null si l'item est introuvable ou illisible. */
    fun load(service: String, account: String): String? {
        val svc = service.toByteArray(Charsets.UTF_8)
        val acct = account.toByteArray(Charsets.UTF_8)
        val len = IntByReference()
        val data = PointerByReference()
        val st = lib.SecKeychainFindGenericPassword(null, svc.size, svc, acct.size, acct, len, data, PointerByReference())
        if (st != OK) return null
        // The bytes are copied into the JVM before the native buffer is handed back to
        // SecKeychainItemFreeContent.
        val bytes = data.value.getByteArray(0, len.value)
        lib.SecKeychainItemFreeContent(null, data.value)
        return bytes.toString(Charsets.UTF_8)
    }

    /** Suppression idempotente. */
    fun delete(service: String, account: String): Result<Unit> = runCatching {
        val svc = service.toByteArray(Charsets.UTF_8)
        val acct = account.toByteArray(Charsets.UTF_8)
        val item = PointerByReference()
        // Only an item that is found gets deleted, so a missing item makes the call a no-op. That
        // is why a repeated delete is harmless.
        if (lib.SecKeychainFindGenericPassword(null, svc.size, svc, acct.size, acct, null, null, item) == OK) {
            lib.SecKeychainItemDelete(item.value)
        }
    }

    /**
     * Kotlin mirror of the C signatures. JNA passes each ByteArray as a pointer to its bytes, so
     * every buffer travels with an explicit length.
     */
    private interface SecurityLib : Library {
        fun SecKeychainAddGenericPassword(
            keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
            accountNameLength: Int, accountName: ByteArray,
            passwordLength: Int, passwordData: ByteArray, itemRef: PointerByReference?,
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
