/*
 * Encodes the recovery record and passes it with the path to RecoveryStore.create.
 */
package com.talvotro.kipass.desktop

internal fun recoveryHex(path: String, rec: RecoveryRecord) = RecoveryStore.create(path, rec.encode())
