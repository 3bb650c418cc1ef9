package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

/** True when the entered password (with the current key file) unlocks the real vault; any failure gives false. */
private fun isRealVault(realBytes: ByteArray, duressPassword: String, keyFileData: MutableState<ByteArray?>): Boolean =
    runCatching {
        // An empty password is passed as null, so a key-file-only vault can still match; any load
        // failure means false.
        KdbxDatabase.load(
            realBytes,
            KdbxCredentials(duressPassword.ifEmpty { null }?.toCharArray(), keyFileData.value),
        )
    }.isSuccess
