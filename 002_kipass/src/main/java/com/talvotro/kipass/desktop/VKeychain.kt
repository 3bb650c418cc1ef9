package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Stockage sécurisé dans le Keychain macOS via Security.framework (JNA).
 *
 * Opérations store/load/delete sur une valeur string, indexée par
 * (service, account). La bibliothèque native est chargée au premier usage.
 */
internal object VKeychain {

    /**
     * The library is loaded on first use. If loading fails, that call throws, and the lazy
     * delegate retries on the next access.
     */
    private val lib by lazy { Native.load("Security", SecurityLib::class.java) }

    /** Range la valeur hex pour (service, account) — remplace si elle existe. */
    fun store(service: String, account: String, hex: String): Unit {
        val sb = service.toByteArray(Charsets.UTF_8); val ab = account.toByteArray(Charsets.UTF_8)
        val data = hex.toByteArray(Charsets.UTF_8)
        val ref = PointerByReference()
        // Null length and data pointers ask only for the item reference, so the stored secret is
        // not copied out.
        val find = lib.SecKeychainFindGenericPassword(null, sb.size, sb, ab.size, ab, null, null, ref)
        // Any status other than found or not found leaves the keychain untouched; any failing
        // status is thrown to the caller.
        val st = if (find == NOT_FOUND) {
            lib.SecKeychainAddGenericPassword(null, sb.size, sb, ab.size, ab, data.size, data, null)
        } else if (find == OK) {
            // Null attributes leave service and account as they are and replace only the data.
            lib.SecKeychainItemModifyAttributesAndData(ref.value, null, data.size, data)
        } else find
        if (st != OK) throw IllegalStateException("Keychain status $st")
    }

    /** Relit la valeur hex (null si absente ou en cas d'erreur). */
    fun load(service: String, account: String): String? {
        val sb = service.toByteArray(Charsets.UTF_8); val ab = account.toByteArray(Charsets.UTF_8)
        val len = IntByReference(); val data = PointerByReference(); val ref = PointerByReference()
        val st = lib.SecKeychainFindGenericPassword(null, sb.size, sb, ab.size, ab, len, data, ref)
        if (st != OK) return null
        // The bytes are copied into the JVM before the native buffer is freed, because Security
        // owns that buffer.
        val bytes = data.value.getByteArray(0, len.value)
        lib.SecKeychainItemFreeContent(null, data.value)
        return String(bytes, Charsets.UTF_8)
    }

    /** Supprime l'entrée si elle existe ; les exceptions sont capturées dans le résultat. */
    fun delete(service: String, account: String): kotlin.Result<Unit> = runCatching {
        val sb = service.toByteArray(Charsets.UTF_8); val ab = account.toByteArray(Charsets.UTF_8)
        val ref = PointerByReference()
        val st = lib.SecKeychainFindGenericPassword(null, sb.size, sb, ab.size, ab, null, null, ref)
        // An absent entry is not an error, so the result is still a success.
        if (st == OK) lib.SecKeychainItemDelete(ref.value)
    }

    private interface SecurityLib : Library {
        fun SecKeychainAddGenericPassword(keychain: Pointer?, serviceLen: Int, service: ByteArray,
            acctLen: Int, acct: ByteArray, pwdLen: Int, pwd: ByteArray, item: PointerByReference?): Int
        fun SecKeychainFindGenericPassword(keychain: Pointer?, serviceLen: Int, service: ByteArray,
            acctLen: Int, acct: ByteArray, pwdLen: IntByReference?, pwd: PointerByReference?,
            item: PointerByReference?): Int
        fun SecKeychainItemModifyAttributesAndData(item: Pointer, attrs: Pointer?, len: Int, data: ByteArray?): Int
        fun SecKeychainItemFreeContent(attrs: Pointer?, data: Pointer?)
        fun SecKeychainItemDelete(item: Pointer): Int
    }

    private const val OK = 0
    /**
     * The status Security returns when no item matches the service and account pair.
     */
    private const val NOT_FOUND = -25300
}
