package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.jcraft.jsch.JSchChangedHostKeyException
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Opens a base kept on an SFTP or WebDAV server: the server, the sign-in and the file, then the
 * base's master password and key file. The file is fetched into [RemoteCache] and the base opens
 * from there with its [RemoteOrigin], so saving writes it back to the server. A host key seen for
 * the first time or a changed certificate is asked about through [RemoteTrustDialogs].
 */
@Composable
fun RemoteOpenScreen(onOpened: (Vault) -> Unit) {
    var sftp by remember { mutableStateOf(true) }
    var host by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("22") }
    var user by remember { mutableStateOf("") }
    var serverPassword by remember { mutableStateOf("") }
    var privateKey by remember { mutableStateOf("") }
    var remotePath by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var keyFile by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val ready = if (sftp) host.isNotBlank() && user.isNotBlank() && remotePath.isNotBlank() else url.isNotBlank()

    fun open() {
        val portNumber = port.trim().toIntOrNull()
        if (sftp && (portNumber == null || portNumber !in 1..65535)) { error = tr("remote_bad_port"); return }
        if (busy || !ready) return
        busy = true
        error = null
        val pw = password.toCharArray()
        scope.launch {
            runCatching {
                val (origin, file) = if (sftp) {
                    val o = RemoteOrigin.Sftp(
                        host.trim(), portNumber!!, user.trim(), serverPassword,
                        privateKey.takeIf { it.isNotBlank() }
                            ?.let { withContext(Dispatchers.IO) { File(it.trim()).readBytes() } },
                        remotePath.trim(),
                    )
                    // The cache key ends with the file's name, which the copy keeps.
                    val key = "sftp:${o.user}@${o.host}:${o.port}/${o.path}"
                    o to SftpTofu.withConfirmation(o.host, o.port) { fp ->
                        fetchSftpRemote(fp, o.host, o.port, o.user, o.pass, o.keyPem, o.path, key)
                    }
                } else {
                    val o = RemoteOrigin.WebDav(url.trim(), user.trim(), serverPassword)
                    o to WebDavTrust.withConfirmation(o.url) {
                        withContext(Dispatchers.IO) {
                            webDavFetchResult(o.storeKey, o.url, o.user, o.pass).getOrThrow()
                        }
                    }
                }
                VaultSessions.unlockRemote(file, pw, keyFile.takeIf { it.isNotBlank() }?.let(::File), origin)
                    .getOrThrow()
            }.onSuccess { password = ""; onOpened(it) }
                .onSuccess { AuditLog.record(AuditLog.BASE_OPENED, it.auditName, method = tr("audit_method_server")) }
                .onFailure { error = remoteErrorText(it) }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(sftp, { sftp = true; error = null }, { Text(tr("remote_sftp")) }, Modifier.testTag("kind-sftp"))
            FilterChip(
                !sftp, { sftp = false; error = null }, { Text(tr("remote_webdav")) }, Modifier.testTag("kind-webdav"),
            )
        }
        if (sftp) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    host, { host = it; error = null }, Modifier.weight(1f).testTag("host"),
                    label = { Text(tr("Host")) }, singleLine = true,
                )
                OutlinedTextField(
                    port, { port = it; error = null }, Modifier.width(110.dp).testTag("port"),
                    label = { Text(tr("Port")) }, singleLine = true,
                )
            }
        } else {
            OutlinedTextField(
                url, { url = it; error = null }, Modifier.fillMaxWidth().testTag("url"),
                label = { Text(tr("webdav_url")) }, singleLine = true,
            )
        }
        OutlinedTextField(
            user, { user = it; error = null }, Modifier.fillMaxWidth().testTag("user"),
            label = { Text(tr("username")) }, singleLine = true,
        )
        OutlinedTextField(
            serverPassword, { serverPassword = it; error = null }, Modifier.fillMaxWidth().testTag("server-password"),
            label = { Text(tr("remote_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        if (sftp) {
            FilePathRow(
                privateKey, { privateKey = it; error = null }, tr("sftp_private_key"), "private-key",
                tr("sftp_private_key"), { privateKey = it },
            )
            OutlinedTextField(
                remotePath, { remotePath = it; error = null }, Modifier.fillMaxWidth().testTag("remote-path"),
                label = { Text(tr("sftp_path")) }, singleLine = true,
            )
        }
        OutlinedTextField(
            password, { password = it; error = null },
            Modifier.fillMaxWidth().testTag("password").onKeyEvent {
                if (it.key == Key.Enter) { open(); true } else false
            },
            label = { Text(tr("master_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        FilePathRow(keyFile, { keyFile = it }, tr("key_file"), "keyfile", tr("key_file"), { keyFile = it })
        // The save pipeline sends a base back to its server only in this mode.
        if (!Prefs.internetDbReadWrite) {
            Text(trf("remote_save_off", tr("pref_internet_dbrw")), style = MaterialTheme.typography.bodySmall)
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        Button(onClick = { open() }, enabled = !busy && ready, modifier = Modifier.width(160.dp).testTag("open")) {
            Text(if (busy) tr("unlocking") else tr("unlock"))
        }
    }
}

/** The message for a failed open from a server; a refused host key or certificate says so. */
internal fun remoteErrorText(e: Throwable): String = when {
    e is SftpHostKeyUnknownException -> tr("sftp_hostkey_not_trusted_error")
    e is WebDavCertificateChangedException -> tr("webdav_cert_changed_error")
    e is JSchChangedHostKeyException -> tr("sftp_hostkey_changed_error")
    else -> trf("unlock_failed", e.message ?: e.javaClass.simpleName)
}
