package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import java.security.MessageDigest

/**
 * macOS Keychain Services via JNA.
 */
class MacOSKeychainSecureStore : SecureStore {

    /**
     * Bindings to the macOS Security framework; every Int returned is an OSStatus, where zero
     * means success.
     */
    private interface SecurityLib : Library {
        fun SecKeychainAddGenericPassword(
            keychain: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
            accountNameLength: Int, accountName: ByteArray,
            passwordLength: Int, passwordData: ByteArray,
            itemRef: PointerByReference?
        ): Int

        fun SecKeychainFindGenericPassword(
            keychainOrArray: Pointer?, serviceNameLength: Int, serviceName: ByteArray,
            accountNameLength: Int, accountName: ByteArray,
            passwordLength: IntByReference?, passwordData: PointerByReference?,
            itemRef: PointerByReference?
        ): Int

        fun SecKeychainItemModifyAttributesAndData(
            itemRef: Pointer, attrList: Pointer?, length: Int, data: ByteArray?
        ): Int

        fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)

        fun SecKeychainItemDelete(itemRef: Pointer): Int
    }

    /**
     * Loading happens when the store is constructed, so a missing framework fails construction
     * rather than a later call.
     */
    private val lib: SecurityLib = Native.load("Security", SecurityLib::class.java)
    private val SERVICE = "com.talvotro.kipass.remember"
    private var ERR_OK = 0
    private val ERR_NOT_FOUND = -25300

    override val available: Boolean = true

    /**
     * The account name is the lowercase hex SHA-256 of the vault path, always 64 bytes, so each
     * path maps to one item without the path itself being written to the keychain.
     */
    private fun acctBytes(vaultPath: String): ByteArray {
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(vaultPath.toByteArray(Charsets.UTF_8))
        val hex = digest.joinToString("") { "%02x".format(it) }
        return hex.toByteArray(Charsets.UTF_8)
    }

    private fun svcBytes(): ByteArray = SERVICE.toByteArray(Charsets.UTF_8)

    /**
     * Passing null for length, data and item asks only whether the item exists; any thrown error
     * counts as absent.
     */
    override fun hasSecret(vaultPath: String): Boolean = runCatching {
        val svc = svcBytes()
        val acct = acctBytes(vaultPath)
        lib.SecKeychainFindGenericPassword(
            null, svc.size, svc, acct.size, acct,
            null, null, null
        ) == ERR_OK
    }.getOrDefault(false)

    /**
     * Updates an existing item in place and adds one only on not-found; any other status returns
     * false instead of risking a duplicate add.
     */
    override fun remember(vaultPath: String, secret: String): Boolean = runCatching {
        val svc = svcBytes()
        val acct = acctBytes(vaultPath)
        val pw = secret.toByteArray(Charsets.UTF_8)

        // Try finding existing item to modify
        val itemRef = PointerByReference()
        val status = lib.SecKeychainFindGenericPassword(
            null, svc.size, svc, acct.size, acct,
            null, null, itemRef
        )
        if (status == ERR_OK) {
            lib.SecKeychainItemModifyAttributesAndData(
                itemRef.value, null, pw.size, pw
            ) == ERR_OK
        } else if (status == ERR_NOT_FOUND) {
            lib.SecKeychainAddGenericPassword(
                null, svc.size, svc, acct.size, acct,
                pw.size, pw, null
            ) == ERR_OK
        } else false
    }.getOrDefault(false)

    /**
     * The reason argument is not passed to the keychain lookup.
     */
    override fun recall(vaultPath: String, reason: String): String? = runCatching {
        val svc = svcBytes()
        val acct = acctBytes(vaultPath)
        val pwdLen = IntByReference()
        val pwdData = PointerByReference()
        val st = lib.SecKeychainFindGenericPassword(
            null, svc.size, svc, acct.size, acct,
            pwdLen, pwdData, null
        )
        if (st != ERR_OK) return null
        // The buffer is copied out before it is freed, because the pointer is invalid after
        // SecKeychainItemFreeContent.
        val bytes = pwdData.value.getByteArray(0, pwdLen.value)
        lib.SecKeychainItemFreeContent(null, pwdData.value)
        String(bytes, Charsets.UTF_8)
    }.getOrNull()

    /**
     * Failures are swallowed, and a missing item leaves nothing to delete.
     */
    override fun forget(vaultPath: String) {
        runCatching {
            val svc = svcBytes()
            val acct = acctBytes(vaultPath)
            val itemRef = PointerByReference()
            val status = lib.SecKeychainFindGenericPassword(
                null, svc.size, svc, acct.size, acct, null, null, itemRef
            )
            if (status == ERR_OK) {
                lib.SecKeychainItemDelete(itemRef.value)
            }
        }
    }
}
