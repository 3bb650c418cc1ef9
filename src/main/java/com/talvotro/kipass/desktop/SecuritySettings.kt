package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** What the OS offers here, and which recent files have a remembered password or a PIN. */
private class SecureStoreState(
    val store: SecureStore,
    val remembered: List<RecentRef>,
    val pinAvailable: Boolean,
    val pinned: List<RecentRef>,
    val hello: Boolean,
    val tpm: Boolean,
)

/**
 * Files are matched by absolute path, the key the stores use. A store that is not available yields
 * an empty list rather than being asked.
 */
private fun secureStoreState(): SecureStoreState {
    val store = SecureStore.instance
    val recents = Recents.all()
    val pinAvailable = PinStore.available
    return SecureStoreState(
        store,
        if (store.available) recents.filter { store.hasSecret(java.io.File(it.path).absolutePath) } else emptyList(),
        pinAvailable,
        if (pinAvailable) recents.filter { PinStore.hasPin(java.io.File(it.path).absolutePath) } else emptyList(),
        pinAvailable && KeyCredentialStore.available,
        pinAvailable && TpmStore.available,
    )
}

/**
 * The Settings section for secrets kept by the OS: the recent files whose master password is
 * remembered ([SecureStore]), each with "forget", and whether "remember password" starts ticked;
 * on Windows also the files with a PIN ([PinStore]) and the Windows Hello protection of PINs.
 */
@Composable
fun SecureStoreSection() {
    // The state is null until the first lookup ends, and nothing is drawn until then.
    var state by remember { mutableStateOf<SecureStoreState?>(null) }
    // Bumping this reruns the lookup, so the lists show a forget or remove at once.
    var rev by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    // The store, the recent files and the Windows helpers are looked up off the UI thread.
    LaunchedEffect(rev) { state = withContext(Dispatchers.IO) { secureStoreState() } }
    val s = state ?: return

    // Runs [work] off the UI thread, then reloads the state.
    fun change(work: () -> Unit) {
        scope.launch { withContext(Dispatchers.IO) { work() }; rev++ }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (!s.store.available) SectionFooter(tr("secure_store_unavailable"))
        else {
            var byDefault by remember { mutableStateOf(Prefs.rememberBiometricsByDefault) }
            PrefSwitch(Icons.Filled.Key, tr("pref_remember_by_default"), byDefault) {
                byDefault = it; Prefs.rememberBiometricsByDefault = it
            }
            if (s.remembered.isEmpty()) SectionFooter(tr("secure_store_none"))
            for (r in s.remembered) FileRow(r, tr("forget"), "forget:${r.path}") {
                change { s.store.forget(java.io.File(r.path).absolutePath) }
            }
        }
        // The PIN rows show only where [PinStore] is available. Windows Hello and TPM are offered
        // only on top of that.
        if (s.pinAvailable) {
            if (s.hello) {
                var hello by remember { mutableStateOf(Prefs.helloProtectionEnabled) }
                PrefSwitch(Icons.Filled.Fingerprint, tr("pref_hello_protection"), hello) {
                    hello = it; Prefs.helloProtectionEnabled = it
                }
            }
            if (s.tpm) SectionFooter(tr("pin_tpm"))
            for (r in s.pinned) FileRow(r, tr("pin_remove"), "pin-remove:${r.path}") {
                change { PinStore.remove(java.io.File(r.path).absolutePath) }
            }
        }
    }
}

@Composable
private fun FileRow(r: RecentRef, action: String, tag: String, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            if (r.hidePath) r.name else "${r.name}  —  ${r.path}",
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onClick, Modifier.testTag(tag)) { Text(action) }
    }
}
