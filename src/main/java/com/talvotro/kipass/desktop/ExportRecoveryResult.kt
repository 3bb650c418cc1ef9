package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.RecoveryVault
import com.talvotro.kipass.kdbx.ShamirFormat

/** Exporte une copie de récupération de la base ouverte au format [format] avec les paramètres [k]/[n] ;
 *  le résultat est un [RecoveryVault.CopyResult], les exceptions ne sont pas interceptées. */
internal suspend fun exportRecoveryResult(
    v: Vault, format: ShamirFormat, k: Int, n: Int, forceNew: Boolean,
): RecoveryVault.CopyResult = RecoveryVault.exportCopy(v.db, v.credentials, format, k, n, forceNew)
    ?: throw IllegalStateException("recovery copy export failed")
