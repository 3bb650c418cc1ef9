package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.merge
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * LAN sync of the open base with another running copy: the copies found on the local network,
 * connect to one, the code shown on the side that was chosen and typed on the side that chose,
 * then the outcome. The merged base is saved as any edit is, then [onMerged] runs. Leaving the
 * composition stops advertising, discovery and any running sync.
 */
@Composable
fun LanSyncScreen(vault: Vault, onMerged: () -> Unit) {
    // The coordinator is remembered once per vault, so its finishAndSave reads onMerged through
    // this state to call the latest callback, not the first.
    val merged by rememberUpdatedState(onMerged)
    // Set only by a failed save in finishAndSave; it takes precedence over the phase's own message
    // when the phase is Failed.
    var saveError by remember(vault) { mutableStateOf<String?>(null) }
    val coord = remember(vault) {
        // The process id tells two copies on one host apart: a peer with our own name is skipped.
        val host = System.getenv("HOSTNAME")
            ?: runCatching { InetAddress.getLocalHost().hostName }.getOrDefault("kipass")
        // The peer's bytes are loaded with this base's credentials. finishAndSave records a save
        // failure's message and rethrows it, so savedDirty is cleared and onMerged runs only after
        // a successful save.
        LanSyncCoordinator(
            deviceName = "$host-${ProcessHandle.current().pid()}",
            credentials = vault.credentials,
            serialize = { vault.db.serialize() },
            merge = { bytes -> vault.db.merge(KdbxDatabase.load(bytes, vault.credentials)) },
            finishAndSave = {
                withContext(Dispatchers.IO) { vault.saveResult() }
                    .onFailure { saveError = trf("save_failed", it.message ?: it.javaClass.simpleName) }.getOrThrow()
                vault.savedDirty = false
                merged()
            },
        )
    }
    // Keyed by coord: a new vault gives a new coordinator, and the old effect is disposed before
    // the new one starts.
    DisposableEffect(coord) {
        coord.start()
        LanSyncDisposable(coord)
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A failure shows the save error first, then the string "lan_sync_error_" plus the
        // lowercased code name, then the generic message when there is no code.
        when (val phase = coord.phase) {
            LanSyncCoordinator.Phase.Discovering -> {
                // deviceName is the host name plus the process id, e.g. "desk-4711".
                Text(trf("lan_sync_intro", coord.deviceName))
                if (coord.peers.isEmpty()) Text(tr("lan_sync_no_peers"), Modifier.testTag("lan-status"))
                for (peer in coord.peers) OutlinedButton(
                    onClick = { coord.connect(peer) },
                    Modifier.fillMaxWidth().testTag("lan-peer"),
                ) { Text(peer.name) }
            }
            LanSyncCoordinator.Phase.Connecting -> Text(tr("lan_sync_connecting"), Modifier.testTag("lan-status"))
            LanSyncCoordinator.Phase.EnterCode -> {
                OutlinedTextField(
                    coord.enteredCode, { coord.enteredCode = it }, Modifier.fillMaxWidth().testTag("lan-code-input"),
                    label = { Text(tr("lan_sync_code_input")) }, singleLine = true,
                )
                Button(onClick = { coord.submitCode() }, modifier = Modifier.testTag("lan-confirm")) {
                    Text(tr("lan_sync_confirm"))
                }
            }
            is LanSyncCoordinator.Phase.ShowCode -> {
                Text(tr("lan_sync_show_code"))
                Text(phase.code, Modifier.testTag("lan-code"), style = MaterialTheme.typography.displaySmall)
            }
            LanSyncCoordinator.Phase.Syncing -> Text(tr("lan_sync_syncing"), Modifier.testTag("lan-status"))
            is LanSyncCoordinator.Phase.Done ->
                Text(trf("lan_sync_done", phase.added, phase.updated, phase.deleted), Modifier.testTag("lan-outcome"))
            is LanSyncCoordinator.Phase.Failed -> Text(
                saveError ?: phase.code?.let { tr("lan_sync_error_" + it.name.lowercase()) } ?: tr("lan_sync_failed"),
                Modifier.testTag("error"), color = MaterialTheme.colorScheme.error,
            )
        }
    }
}
