/*
 * Signs in to a cloud provider off the main thread; success records the provider and, when needed,
 * a default folder, while failure shows an error.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun connectCloudBackup(
    k: CloudKind,
    basePath: String?,
    cloudConnecting: MutableState<Boolean>,
    cloudProvider: MutableState<CloudKind?>,
    cloudFolder: MutableState<String>,
    cloudConnectTick: MutableState<Int>,
    backupSendError: MutableState<String?>,
) {
    val c = withContext(Dispatchers.IO) { CloudLogin.signIn(k) }
    cloudConnecting.value = false
    // On failure, an exception with no message falls back to a translated sign-in prompt.
    if (c.isSuccess) {
        cloudProvider.value = k
        // Throws if basePath is null after a successful sign-in.
        BackupDestinationStore.setCloudProvider(basePath!!, k)
        // A folder that is already chosen is kept; only a blank one gets the provider default.
        if (cloudFolder.value.isBlank()) {
            cloudFolder.value = BackupDestinationStore.defaultCloudFolder(k)
            BackupDestinationStore.setCloudFolder(basePath!!, cloudFolder.value)
        }
        cloudConnectTick.value = cloudConnectTick.value + 1
    } else backupSendError.value = c.exceptionOrNull()?.message ?: tr("cloud_signin_needed")
}
