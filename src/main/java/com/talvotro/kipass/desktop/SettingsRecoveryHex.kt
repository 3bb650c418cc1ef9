package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Computes the recovery hex on an IO dispatcher and updates the
 *  recovery state once the work is done. */
internal suspend fun settingsRecoveryHex(
    creds: KdbxCredentials,
    filePath: String,
    recoveryBusy: MutableState<Boolean>,
    recoveryHex: MutableState<String>,
    recoveryRev: MutableState<Int>,
) {
    // A null password becomes an empty string, so a key-file-only credential still yields a
    // record.
    val credsRecord = RecoveryRecord(creds.password?.let { String(it) }.orEmpty(), creds.keyFileData)
    val hex = withContext(Dispatchers.IO) { recoveryHex(filePath, credsRecord) }
    // Busy is cleared whether or not a hex came back, so a failed computation does not leave the
    // spinner on.
    recoveryBusy.value = false
    if (hex != null) {
        recoveryHex.value = hex
        // Bumping the revision signals a new value even when the hex text is unchanged.
        recoveryRev.value++
    }
}
