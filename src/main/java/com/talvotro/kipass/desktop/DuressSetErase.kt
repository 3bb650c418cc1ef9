/*
 * Forwards the vault path and code to DuressStore.setErase and returns its Boolean.
 */
package com.talvotro.kipass.desktop

internal fun duressSetErase(vaultPath: String, code: String): Boolean =
    DuressStore.setErase(vaultPath, code)
