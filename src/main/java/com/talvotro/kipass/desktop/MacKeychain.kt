package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Minimal Security.framework (legacy SecKeychain) binding via JNA for
 * storing generic passwords in the default keychain.
 */
internal object MacKeychain {
    private val lib: SecurityLib by lazy {
        Native.load("Security", SecurityLib::class.java)
    }

    private const val ERR_SEC_SUCCESS = 0
    private const val ERR_SEC_ITEM_NOT_FOUND = -25300

    /** Upsert the generic password for [service]/[account] (default keychain). */
    fun store(service: String, account: String, secret: String) {
        val svc = service.toByteArray(Charsets.UTF_8)
        val acct = account.toByteArray(Charsets.UTF_8)
        val pw = secret.toByteArray(Charsets.UTF_8)

        // Probe first: keeping the found item ref lets us modify in place (not
        // create duplicates).
        val itemRef = PointerByReference()
        // Null keychain searches the default list; null length/data skip copying the password out.
        val found = lib.SecKeychainFindGenericPassword(
            null, svc.size, svc, acct.size, acct, null, null, itemRef
        )
        when (found) {
            // Passing null item ref means the new item is not retained, so nothing needs
            // releasing.
            ERR_SEC_ITEM_NOT_FOUND -> lib.SecKeychainAddGenericPassword(
                null, svc.size, svc, acct.size, acct, pw.size, pw, null
            )
            // itemRef.value is only set on success, so it is read just in this branch; null
            // attrList leaves attributes unchanged.
            ERR_SEC_SUCCESS -> lib.SecKeychainItemModifyAttributesAndData(
                itemRef.value, null, pw.size, pw
            )
            else -> throw IllegalStateException("SecKeychainFindGenericPassword: $found")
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

        /**
         * Unused because store never asks for password data, so there is nothing to free.
         */
        @Suppress("unused")
        fun SecKeychainItemFreeContent(attrList: Pointer?, data: Pointer?)
    }
}
