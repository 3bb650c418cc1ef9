/*
 * Saves the vault atomically to its file; serialization runs before the write starts, so a
 * serialize failure leaves the file untouched.
 */
package com.talvotro.kipass.desktop

private fun persistVault(v: Vault) { writeBytesAtomically(v.file, v.db.serialize()) }
