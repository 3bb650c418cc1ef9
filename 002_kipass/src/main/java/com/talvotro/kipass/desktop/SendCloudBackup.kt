package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fabrique les octets d'une sauvegarde et les envoie vers le fournisseur cloud [kind] du
 * compte [account] sous le nom [name] dans le dossier [folder], via `CloudProviderFactory`
 * et `createFile`, exécuté sur un thread IO (l'appel réseau bloquant ne doit pas geler l'UI).
 *
 * Le résultat (`Result`) est géré : en cas de succès, on enregistre le fournisseur et le
 * dossier de destination dans [BackupDestinationStore], on écrit une entrée d'audit
 * `exported` avec la méthode cloud et le nom du fournisseur, on passe [backupSent] à vrai
 * et on marque la sauvegarde comme faite via [BackupReminder.markDone]. En cas d'échec,
 * le message est exposé via [backupSendError] sans exception.
 *
 * Le flag d'envoi [backupSending] est réinitialisé quoi qu'il advienne (succès ou échec),
 * pour que le bouton redevienne actif.
 */
suspend fun sendCloudBackup(
    db: KdbxDatabase,
    kind: CloudKind,
    account: String,
    folder: String,
    name: String,
    backupSending: MutableState<Boolean>,
    basePath: String?,
    file: File,
    backupSent: MutableState<Boolean>,
    backupSendError: MutableState<String?>,
) {
    // Serialization is CPU work, so it runs on Default. It sits outside runCatching, so an
    // exception here reaches the caller and not backupSendError.
    val data = withContext(Dispatchers.Default) { db.serialize() }
    val r = withContext(Dispatchers.IO) {
        // Both the NOT_SIGNED_IN throw and any createFile error end up as a failure Result.
        runCatching {
            // Sans fournisseur connecté pour ce compte, on échoue en NOT_SIGNED_IN.
            val p = CloudProviderFactory.make(kind, account) ?: throw CloudException(
                CloudException.Kind.NOT_SIGNED_IN,
                kind.displayName,
            )
            p.createFile(data, folder, name)
        }
    }
    // This is reset before branching, so the button becomes active again after either outcome.
    backupSending.value = false
    r.onSuccess {
        // On retient le fournisseur et son dossier d'export pour la prochaine sauvegarde.
        BackupDestinationStore.setCloudProvider(basePath!!, kind)
        BackupDestinationStore.setCloudFolder(basePath, folder)
        // An empty database name falls back to the file name without extension, e.g. "vault.kdbx"
        // gives "vault".
        AuditLog.record("exported", db.databaseName.ifEmpty { file.nameWithoutExtension }, method = tr("ext_backup_method_cloud") + " (" + kind.displayName + ")")
        backupSent.value = true
        BackupReminder.markDone(basePath)
    }.onFailure {
        backupSendError.value = it.message
    }
}
