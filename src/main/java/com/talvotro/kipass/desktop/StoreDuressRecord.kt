package com.talvotro.kipass.desktop

/** Stores the duress record in DuressStore, keyed by this vault's path and the duress password;
 *  returns the store's result. */
private fun storeDuressRecord(vault: Vault, duressPassword: String, record: DuressRecord): Boolean =
    DuressStore.set(vault.file.absolutePath, duressPassword, record.encode())
