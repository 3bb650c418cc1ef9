package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase

/**
 * Whether [duressPassword] (an empty one meaning no password), together
 * with the current key file, unlocks the real vault's bytes [realBytes].
 */
internal fun isRealDuress(
    realBytes: ByteArray,
    duressPassword: String,
    keyFileData: MutableState<ByteArray?>,
): Boolean = runCatching {
    // An empty password becomes null, so it means no password rather than an empty one.
    val pw = duressPassword.ifEmpty { null }
    // Success means the credentials open the real vault; any load failure yields false.
    KdbxDatabase.load(
        realBytes,
        KdbxCredentials(pw?.toCharArray(), keyFileData.value),
    )
}.isSuccess
