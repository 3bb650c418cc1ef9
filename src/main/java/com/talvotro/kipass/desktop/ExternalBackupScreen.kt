package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import java.io.IOException
import java.net.URLEncoder
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Mails a timestamped copy of [db] to [to] through [BackupEmailStore.compose] (`xdg-email` with
 * the copy attached, else a `mailto:` with the copy shown in the file manager). Once a mail program
 * took it, the address is kept for the base, the export is audited and the reminder restarts; a
 * copy too big for mail, or no mail program, is reported in [backupSendError].
 */
internal suspend fun sendEmailBackup(
    db: KdbxDatabase, to: String, basePath: String, file: File,
    backupSending: MutableState<Boolean>, backupSent: MutableState<Boolean>, backupSendError: MutableState<String?>,
) {
    // Serializing runs off the UI thread; writing the copy and starting the mail program run on
    // the IO dispatcher.
    val data = withContext(Dispatchers.Default) { serializeFolderBackup(db) }
    val name = db.databaseName.ifEmpty { file.nameWithoutExtension }
    val r = withContext(Dispatchers.IO) {
        runCatching {
            // A private temp file, deleted when the program ends, so the mail program can still read it.
            val copy = ShareUtil.tempFileFor(BackupDestinationStore.timestampedName(file.name), data)
            // The size is checked before any mail program is started, so a copy too big for mail
            // is only reported.
            if (BackupEmailStore.tooBig(copy)) {
                throw IOException(trf("ext_backup_email_too_big", BackupEmailStore.sizeMB(copy)))
            }
            val subject = trf("ext_backup_email_subject", name)
            // A false result means no mail program took the mail; it is raised as an error so that
            // nothing is kept or audited.
            if (!BackupEmailStore.compose(copy, to, subject, trf("ext_backup_email_body", name))) {
                throw IOException(tr("ext_backup_email_failed"))
            }
        }
    }
    // Sending ends on success and on failure alike, before either is reported.
    backupSending.value = false
    if (r.isSuccess) {
        // The address is kept for the base only after a mail program took the copy.
        BackupEmailStore.set(basePath, to)
        AuditLog.record("exported", name, method = tr("ext_backup_method_email"))
        backupSent.value = true; BackupReminder.markDone(basePath)
    }
    r.exceptionOrNull()?.let { backupSendError.value = it.message }
}

/** "[folder]/[name]" under a server address, the name percent-encoded; a blank folder is left out. */
private fun joinRemote(base: String, folder: String, name: String): String =
    listOf(base.trim().trimEnd('/'), folder.trim().trim('/'), URLEncoder.encode(name, "UTF-8").replace("+", "%20"))
        .filter { it.isNotEmpty() }.joinToString("/")

/**
 * The external backup of the open base: a timestamped copy sent now to a folder, an SFTP or WebDAV
 * server, a cloud drive, or by e-mail. The destination and its settings are kept per base
 * ([BackupDestinationStore], [RemoteStore] for SFTP, [WebDavBackupStore], [BackupEmailStore]);
 * each send is audited with its destination and restarts the [BackupReminder].
 */
@Composable
fun ExternalBackupScreen(vault: Vault) {
    val basePath = vault.file.path
    // A base with no stored destination starts on the folder destination.
    var dest by remember(basePath) {
        mutableStateOf(BackupDestinationStore.active(basePath) ?: BackupDestination.FOLDER)
    }
    val backupSending = remember { mutableStateOf(false) }
    val backupSent = remember { mutableStateOf(false) }
    val backupSendError = remember { mutableStateOf<String?>(null) }
    var folder by remember(basePath) { mutableStateOf(BackupDestinationStore.folder(basePath) ?: "") }
    var host by remember(basePath) { mutableStateOf("") }
    // SFTP's usual port until a saved target fills the field.
    var port by remember(basePath) { mutableStateOf("22") }
    var sftpUser by remember(basePath) { mutableStateOf("") }
    var sftpPass by remember(basePath) { mutableStateOf("") }
    var keyPath by remember(basePath) { mutableStateOf("") }
    // The key saved with the SFTP target; it is used when no key file path is given.
    var savedKey by remember(basePath) { mutableStateOf<ByteArray?>(null) }
    var sftpFolder by remember(basePath) { mutableStateOf("") }
    val sftpUseAsDefault = remember { mutableStateOf(false) }
    var davUrl by remember(basePath) { mutableStateOf("") }
    var davUser by remember(basePath) { mutableStateOf("") }
    var davPass by remember(basePath) { mutableStateOf("") }
    var davFolder by remember(basePath) { mutableStateOf("") }
    val webdavUseAsDefault = remember { mutableStateOf(false) }
    val cloudProvider = remember(basePath) { mutableStateOf(BackupDestinationStore.cloudProvider(basePath)) }
    val cloudFolder = remember(basePath) { mutableStateOf(BackupDestinationStore.cloudFolder(basePath) ?: "") }
    val cloudConnecting = remember { mutableStateOf(false) }
    val cloudConnectTick = remember { mutableStateOf(0) }
    var cloudSignedIn by remember { mutableStateOf(false) }
    var email by remember(basePath) { mutableStateOf(BackupEmailStore.get(basePath)) }
    val scope = rememberCoroutineScope()

    // The saved SFTP and WebDAV targets (this base's, else the default) come from the OS secret store.
    LaunchedEffect(basePath) {
        // This base's saved target comes first, then the shared default kept under "__default__".
        val sftp = withContext(Dispatchers.IO) {
            (RemoteStore.load("backup:$basePath") ?: RemoteStore.load("backup:__default__"))
                ?.let(RemoteOrigin::fromJson)
        }
        (sftp as? RemoteOrigin.Sftp)?.let {
            host = it.host; port = it.port.toString(); sftpUser = it.user; sftpPass = it.pass
            savedKey = it.keyPem; sftpFolder = it.path
        }
        withContext(Dispatchers.IO) {
            WebDavBackupStore.load("backupWebdav:$basePath") ?: WebDavBackupStore.load("backupWebdav:__default__")
        }?.let { davUrl = it.urlString; davUser = it.username; davPass = it.password; davFolder = it.folder }
    }
    // Checked again whenever the drive changes or cloudConnectTick is bumped.
    LaunchedEffect(cloudProvider.value, cloudConnectTick.value) {
        cloudSignedIn = cloudProvider.value?.let { k ->
            withContext(Dispatchers.IO) { CloudTokenStore.exists(CloudLogin.sessionAccount(k)) }
        } ?: false
    }

    val cloudKind = cloudProvider.value
    // These are the fields Send needs. The SFTP port is checked only when sending.
    val ready = when (dest) {
        BackupDestination.FOLDER -> folder.isNotBlank()
        BackupDestination.SFTP -> host.isNotBlank() && sftpUser.isNotBlank()
        BackupDestination.WEBDAV -> davUrl.isNotBlank()
        BackupDestination.CLOUD -> Prefs.internetEnabled && cloudKind != null && cloudSignedIn
        BackupDestination.EMAIL -> email.isNotBlank()
    }

    fun send() {
        // Guards against a second send while one is running, or a send with required fields
        // missing.
        if (backupSending.value || !ready) return
        val portNumber = port.trim().toIntOrNull()
        // The port must be a number from 1 to 65535; "0", "70000" or "abc" give an error and
        // nothing is sent. For SFTP, portNumber is not null past this check, and the !! below
        // relies on that.
        if (dest == BackupDestination.SFTP && (portNumber == null || portNumber !in 1..65535)) {
            backupSendError.value = tr("remote_bad_port"); return
        }
        backupSendError.value = null
        backupSent.value = false
        backupSending.value = true
        // Taken at the click, so changing the destination chip while sending does not change what
        // is stored as active.
        val sentTo = dest
        // One timestamped name per send, used by the SFTP, WebDAV and cloud destinations.
        val name = BackupDestinationStore.timestampedName(vault.file.name)
        scope.launch {
            when (sentTo) {
                BackupDestination.FOLDER -> sendFolderBackup(
                    vault.db, folder.trim(), vault.file, backupSending, basePath, backupSent, backupSendError,
                )
                BackupDestination.SFTP -> {
                    // A key file path, when given, wins over the saved key; a file that can't be
                    // read ends the send with its message.
                    val key = runCatching {
                        keyPath.takeIf { it.isNotBlank() }
                            ?.let { withContext(Dispatchers.IO) { File(it.trim()).readBytes() } }
                            ?: savedKey
                    }
                    key.onFailure {
                        backupSending.value = false; backupSendError.value = it.message ?: it.javaClass.simpleName
                    }
                    key.onSuccess { pem ->
                        val conn = RemoteOrigin.Sftp(
                            host.trim(), portNumber!!, sftpUser.trim(), sftpPass, pem, sftpFolder.trim(),
                        )
                        // Folder "/kp/" and name "n" give "/kp/n"; an empty folder gives the bare
                        // name.
                        val remoteFile = if (conn.path.isEmpty()) name else conn.path.trimEnd('/') + "/" + name
                        sendSftpBackup(
                            vault.db, conn, remoteFile, backupSending, basePath, sftpUseAsDefault, vault.file,
                            backupSent, backupSendError,
                        )
                    }
                }
                BackupDestination.WEBDAV -> {
                    val creds = WebDavBackupCredentials(davUrl.trim(), davUser.trim(), davPass, davFolder.trim())
                    runWebDavBackup(
                        vault.db, joinRemote(creds.urlString, creds.folder, name), creds, backupSending, basePath,
                        webdavUseAsDefault, vault.file, backupSent, backupSendError,
                    )
                }
                // ready requires a chosen drive for this destination, which the !! relies on.
                BackupDestination.CLOUD -> sendCloudBackup(
                    vault.db, cloudKind!!, CloudLogin.sessionAccount(cloudKind), cloudFolder.value.trim(), name,
                    backupSending, basePath, vault.file, backupSent, backupSendError,
                )
                BackupDestination.EMAIL -> sendEmailBackup(
                    vault.db, email.trim(), basePath, vault.file, backupSending, backupSent, backupSendError,
                )
            }
            // The destination, and for a folder its path, is stored as this base's choice only
            // after a successful send.
            if (backupSent.value) {
                BackupDestinationStore.setActive(basePath, sentTo)
                if (sentTo == BackupDestination.FOLDER) BackupDestinationStore.setFolder(basePath, folder.trim())
            }
        }
    }

    // Any edit clears the last result, so an old error or success does not stand for the new
    // settings.
    val edited = { backupSendError.value = null; backupSent.value = false }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("ext_backup_intro"), style = MaterialTheme.typography.bodySmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for ((d, label) in listOf(
                BackupDestination.FOLDER to tr("ext_backup_dest_folder"), BackupDestination.SFTP to tr("remote_sftp"),
                BackupDestination.WEBDAV to tr("remote_webdav"), BackupDestination.CLOUD to tr("ext_backup_dest_cloud"),
                BackupDestination.EMAIL to tr("ext_backup_dest_email"),
            )) FilterChip(
                dest == d,
                { dest = d; backupSendError.value = null; backupSent.value = false },
                { Text(label) },
                Modifier.testTag("backup-dest-${d.id}"),
            )
        }
        when (dest) {
            BackupDestination.FOLDER -> Row(verticalAlignment = Alignment.CenterVertically) {
                BackupField(
                    folder, { folder = it; edited() }, tr("ext_backup_folder"), "backup-folder",
                    modifier = Modifier.weight(1f),
                )
                OutlinedButton(onClick = {
                    val chooser = JFileChooser(folder.ifBlank { null }).apply {
                        fileSelectionMode = JFileChooser.DIRECTORIES_ONLY; dialogTitle = tr("ext_backup_folder")
                    }
                    if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) folder = chooser.selectedFile.path
                }, Modifier.padding(start = 8.dp)) { Text(tr("browse")) }
            }
            BackupDestination.SFTP -> {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    BackupField(
                        host, { host = it; edited() }, tr("Host"), "backup-host", modifier = Modifier.weight(1f),
                    )
                    BackupField(
                        port, { port = it; edited() }, tr("Port"), "backup-port", modifier = Modifier.width(110.dp),
                    )
                }
                BackupField(sftpUser, { sftpUser = it; edited() }, tr("username"), "backup-user")
                BackupField(
                    sftpPass, { sftpPass = it; edited() }, tr("remote_password"), "backup-server-password",
                    secret = true,
                )
                Row(verticalAlignment = Alignment.CenterVertically) {
                    BackupField(
                        keyPath, { keyPath = it; edited() }, tr("sftp_private_key"), "backup-private-key",
                        modifier = Modifier.weight(1f),
                    )
                    OutlinedButton(
                        onClick = { chooseFile(tr("sftp_private_key"))?.let { keyPath = it.path } },
                        Modifier.padding(start = 8.dp),
                    ) { Text(tr("browse")) }
                }
                // Tells that the saved key will be used, since no key file is given.
                if (savedKey != null && keyPath.isBlank()) {
                    Text(tr("ext_backup_saved_key"), style = MaterialTheme.typography.bodySmall)
                }
                BackupField(
                    sftpFolder, { sftpFolder = it; edited() }, tr("ext_backup_remote_folder"), "backup-remote-folder",
                )
                UseAsDefault(sftpUseAsDefault, "backup-sftp-default")
            }
            BackupDestination.WEBDAV -> {
                BackupField(davUrl, { davUrl = it; edited() }, tr("ext_backup_webdav_url"), "backup-url")
                BackupField(
                    davFolder, { davFolder = it; edited() }, tr("ext_backup_remote_folder"), "backup-remote-folder",
                )
                BackupField(davUser, { davUser = it; edited() }, tr("username"), "backup-user")
                BackupField(
                    davPass, { davPass = it; edited() }, tr("remote_password"), "backup-server-password",
                    secret = true,
                )
                UseAsDefault(webdavUseAsDefault, "backup-webdav-default")
            }
            BackupDestination.CLOUD -> if (!Prefs.internetEnabled) {
                Text(tr("ext_backup_cloud_internet_off"), Modifier.testTag("backup-cloud-internet-off"))
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    for (k in CloudConfig.selectableProviders) FilterChip(cloudProvider.value == k, {
                        cloudProvider.value = k; backupSendError.value = null; backupSent.value = false
                        // A blank folder, or another drive's default, becomes this drive's default.
                        if (cloudFolder.value.isBlank() ||
                            CloudKind.entries.any { cloudFolder.value == BackupDestinationStore.defaultCloudFolder(it) }
                        ) {
                            cloudFolder.value = BackupDestinationStore.defaultCloudFolder(k)
                        }
                    }, { Text(k.displayName) }, Modifier.testTag("backup-cloud-${k.id}"))
                }
                // The sign-in row shows only when a drive is chosen and no session token is stored
                // for it.
                if (cloudKind != null && !cloudSignedIn) Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Button(onClick = {
                        cloudConnecting.value = true; backupSendError.value = null
                        scope.launch {
                            connectCloud(
                                cloudKind, basePath, cloudConnecting, cloudProvider, cloudFolder, cloudConnectTick,
                                backupSendError,
                            )
                            // Without a browser, the sign-in with a pasted code is in the cloud dialog.
                            if (backupSendError.value == "browser") {
                                backupSendError.value = trf(
                                    "ext_backup_cloud_browser_failed",
                                    cloudKind.displayName,
                                    tr("cloud_open"),
                                    tr("cloud_signin_code"),
                                )
                            }
                        }
                    }, enabled = !cloudConnecting.value, modifier = Modifier.testTag("backup-cloud-signin")) {
                        Text(trf("cloud_signin", cloudKind.displayName))
                    }
                    if (cloudConnecting.value) Text(tr("cloud_waiting"), style = MaterialTheme.typography.bodySmall)
                }
                if (cloudKind != null) BackupField(
                    cloudFolder.value, { cloudFolder.value = it; edited() }, tr("ext_backup_cloud_folder"),
                    "backup-cloud-folder",
                )
            }
            BackupDestination.EMAIL -> BackupField(
                email, { email = it; edited() }, tr("ext_backup_email_to"), "backup-email",
            )
        }
        backupSendError.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("backup-error"))
        }
        if (backupSent.value) Text(
            tr(if (dest == BackupDestination.EMAIL) "ext_backup_email_ready" else "ext_backup_sent"),
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("backup-sent"),
        )
        Button(
            onClick = { send() },
            enabled = ready && !backupSending.value,
            modifier = Modifier.testTag("backup-send"),
        ) {
            Text(tr(if (backupSending.value) "ext_backup_sending" else "ext_backup_send"))
        }
    }
}

@Composable
private fun BackupField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    tag: String,
    secret: Boolean = false,
    modifier: Modifier = Modifier.fillMaxWidth(),
) = OutlinedTextField(
    value, onChange, modifier.testTag(tag), label = { Text(label) }, singleLine = true,
    visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
)

/** "Use for other bases too": the target is also kept as the default of bases without their own. */
@Composable
private fun UseAsDefault(state: MutableState<Boolean>, tag: String) = Row(
    verticalAlignment = Alignment.CenterVertically,
) {
    Checkbox(state.value, { state.value = it }, Modifier.testTag(tag))
    Text(tr("ext_backup_use_as_default"))
}
