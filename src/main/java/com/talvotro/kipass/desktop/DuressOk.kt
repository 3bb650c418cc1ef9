package com.talvotro.kipass.desktop

/**
 * Stores the encoded duress [record] for the vault's file under
 * [duressPassword] in [DuressStore]; returns the store's result.
 */
internal fun duressOk(vault: Vault, duressPassword: String, record: DuressRecord): Boolean =
    DuressStore.set(vault.file.absolutePath, duressPassword, record.encode())
