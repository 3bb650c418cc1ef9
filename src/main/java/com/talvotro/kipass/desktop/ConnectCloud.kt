package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Connecte le desktop au fournisseur cloud [k] (appel bloquant sur un thread IO), puis
 * mémorise ce fournisseur et pré-remplit le dossier par défaut s'il est encore vide.
 *
 * En cas de succès, le fournisseur est toujours persisté, et son dossier par défaut est
 * adopté quand aucun n'est saisi. On incrémente enfin [cloudConnectTick] pour forcer
 * une relecture de l'état de connexion. En cas d'échec, le message est exposé via
 * [backupSendError].
 */
suspend fun connectCloud(
    k: CloudKind,
    basePath: String?,
    cloudConnecting: MutableState<Boolean>,
    cloudProvider: MutableState<CloudKind?>,
    cloudFolder: MutableState<String>,
    cloudConnectTick: MutableState<Int>,
    backupSendError: MutableState<String?>,
) {
    // CloudLogin.signIn blocks, so it runs on the IO dispatcher to keep the UI thread free.
    val r = withContext(Dispatchers.IO) { CloudLogin.signIn(k) }
    // The connecting flag is cleared before the result is examined, so the spinner stops on both
    // success and failure.
    cloudConnecting.value = false
    r.onSuccess {
        cloudProvider.value = k
        // On mémorise le fournisseur choisi.
        BackupDestinationStore.setCloudProvider(basePath!!, k)
        // On pré-remplit aussi le dossier par défaut s'il n'y en a pas déjà un saisi.
        if (cloudFolder.value.isBlank()) {
            cloudFolder.value = BackupDestinationStore.defaultCloudFolder(k)
            // basePath is non-null here because of the earlier `!!`. The adopted default is saved
            // at once, not only held in the UI state.
            BackupDestinationStore.setCloudFolder(basePath, cloudFolder.value)
        }
        // On force une relecture de l'état de connexion en poussant ce compteur.
        cloudConnectTick.value = cloudConnectTick.value + 1
    }.onFailure {
        // When the failure has no message, a localized sign-in prompt is shown instead.
        backupSendError.value = it.message ?: tr("cloud_signin_needed")
    }
}
