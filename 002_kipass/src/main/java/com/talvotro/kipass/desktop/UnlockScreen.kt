package com.talvotro.kipass.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lets the user pick a file with the system file dialog; null when cancelled. */
internal fun chooseFile(title: String): File? {
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    dialog.isVisible = true
    return dialog.file?.let { File(dialog.directory, it) }
}

/**
 * The open screen: a .kdbx (recent files, typed path or the file dialog), its master password
 * and key file. A wrong password or an unreadable file shows the error and keeps the screen.
 */
@Composable
fun UnlockScreen(preselect: File?, onOpened: (Vault) -> Unit, onCancel: (() -> Unit)?) {
    var path by remember(preselect) { mutableStateOf(preselect?.path ?: TrayBridge.recents.firstOrNull()?.path.orEmpty()) }
    var password by remember { mutableStateOf("") }
    var keyFile by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var mib by remember { mutableStateOf<Int?>(null) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(path) {
        val f = File(path)
        mib = if (f.isFile) withContext(Dispatchers.IO) { runCatching { peekMib(f.readBytes()) }.getOrNull() } else null
    }

    fun unlock() {
        if (busy || path.isBlank()) return
        busy = true
        error = null
        val pw = password.toCharArray()
        scope.launch {
            VaultSessions.unlock(File(path), pw, keyFile.takeIf { it.isNotBlank() }?.let(::File))
                .onSuccess { password = ""; onOpened(it) }
                .onFailure { error = trf("unlock_failed", it.message ?: it.javaClass.simpleName) }
            busy = false
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("open_database"), style = MaterialTheme.typography.headlineSmall)
        val recents = TrayBridge.recents
        if (recents.isNotEmpty()) {
            Text(tr("recent_files"), style = MaterialTheme.typography.titleSmall)
            for (r in recents) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (r.hidePath) r.name else "${r.name}  —  ${r.path}",
                    Modifier.weight(1f).clickable { path = r.path; error = null }.padding(vertical = 6.dp),
                    color = if (r.path == path) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                )
                TextButton(onClick = { TrayBridge.onRemoveRecent(r) }) { Text(tr("remove")) }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(path, { path = it; error = null }, Modifier.weight(1f).testTag("path"), label = { Text(tr("database_file")) }, singleLine = true)
            OutlinedButton(onClick = { chooseFile(tr("open_database"))?.let { path = it.path } }, Modifier.padding(start = 8.dp)) { Text(tr("browse")) }
        }
        mib?.takeIf { it.toLong() * 2 > Runtime.getRuntime().maxMemory() / (1024 * 1024) }?.let {
            Text(trf("kdf_memory_warning", it), color = MaterialTheme.colorScheme.error)
        }
        OutlinedTextField(
            password, { password = it; error = null },
            Modifier.fillMaxWidth().testTag("password").onKeyEvent { if (it.key == Key.Enter) { unlock(); true } else false },
            label = { Text(tr("master_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(keyFile, { keyFile = it }, Modifier.weight(1f).testTag("keyfile"), label = { Text(tr("key_file")) }, singleLine = true)
            OutlinedButton(onClick = { chooseFile(tr("key_file"))?.let { keyFile = it.path } }, Modifier.padding(start = 8.dp)) { Text(tr("browse")) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(onClick = { unlock() }, enabled = !busy && path.isNotBlank(), modifier = Modifier.width(160.dp).testTag("unlock")) {
                Text(if (busy) tr("unlocking") else tr("unlock"))
            }
            onCancel?.let { OutlinedButton(onClick = it) { Text(tr("cancel")) } }
        }
    }
}
