package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.RecoveryVault

// Reconstitue un KdbxCredentials secondaire depuis les parts choisies.
internal fun sharesCredentials(bundle: ByteArray, parts: List<String>): KdbxCredentials? =
    RecoveryVault.recoverCredentials(bundle, parts)
