package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The entry pane's SSH agent switch: adds the SSH key [e] holds ([SSHKey.of]: a field, or with its
 * base [db] an attachment) to the agent at SSH_AUTH_SOCK and removes it again ([sshToggle]), then
 * says what happened. An entry with no key says so instead. The key is read, and decrypted with its
 * passphrase, on the first switch. Each change of [rev] (the entry's fields or attachments changed)
 * looks for the key again.
 */
@Composable
internal fun SshAgentToggle(db: KdbxDatabase?, e: KdbxEntry, rev: Int = 0) {
    // Only checks that key data is there, without decrypting it. Any error counts as no key, and
    // the check runs again for each new entry or [rev].
    val hasKey = remember(e, rev) { runCatching { SSHKey.keyData(db, e) != null }.getOrDefault(false) }
    if (!hasKey) {
        Text(tr("ssh_no_key"), Modifier.testTag("ssh-no-key"), color = MaterialTheme.colorScheme.onSurfaceVariant)
        return
    }
    // Keyed on [e] alone: a change of [rev] keeps the switch position and any key already read.
    val loaded = remember(e) { mutableStateOf(false) }
    val busy = remember(e) { mutableStateOf(false) }
    val message = remember(e) { mutableStateOf<String?>(null) }
    val key = remember(e) { mutableStateOf<SSHKey?>(null) }
    val scope = rememberCoroutineScope()
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(
                checked = loaded.value,
                onCheckedChange = {
                    scope.launch {
                        // The switch stays disabled until the failure branch below or [sshToggle]
                        // clears busy.
                        busy.value = true
                        // The key is read and decrypted once, then reused. A null from [SSHKey.of]
                        // becomes an exception, reported as a key error.
                        withContext(Dispatchers.IO) { runCatching { key.value ?: SSHKey.of(db, e)!! } }
                            .onSuccess { key.value = it; sshToggle(busy, message, it, loaded) }
                            .onFailure { message.value = sshErrorMessage(it); busy.value = false }
                    }
                },
                enabled = !busy.value,
                modifier = Modifier.testTag("ssh-agent"),
            )
            Text(tr("ssh_agent"), Modifier.padding(start = 8.dp))
        }
        message.value?.let { Text(it, Modifier.testTag("ssh-message"), style = MaterialTheme.typography.bodySmall) }
    }
}

/** What went wrong with the SSH agent or the entry's key, for the user. */
internal fun sshErrorMessage(e: Throwable): String = when ((e as? SSHAgentClient.AgentException)?.err) {
    SSHAgentClient.ErrorCode.NO_SOCKET -> tr("ssh_error_no_socket")
    SSHAgentClient.ErrorCode.CONNECT_FAILED -> tr("ssh_error_connect")
    SSHAgentClient.ErrorCode.REFUSED -> tr("ssh_error_refused")
    SSHAgentClient.ErrorCode.IO_FAILED, SSHAgentClient.ErrorCode.UNSUPPORTED -> tr("ssh_error_io")
    null -> tr("ssh_error_key")
}
