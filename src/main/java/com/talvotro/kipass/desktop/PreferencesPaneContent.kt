package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudQueue
import androidx.compose.material.icons.filled.CloudSync
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.talvotro.kipass.kdbx.KdbxDatabase

import kotlinx.coroutines.launch

internal class PreferencesPaneContent(
    private val faviconDb: KdbxDatabase?,
    private val internet: MutableState<Boolean>,
    private val internetDbRw: MutableState<Boolean>,
    private val breach: MutableState<Boolean>,
    private val favicon: MutableState<Boolean>,
    private val onFaviconUpdated: () -> Unit,
    private val backgroundSync: MutableState<Boolean>,
    private val remoteBio: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
                        PrefSwitch(Icons.Filled.Public, tr("internet_allow"), internet.value)
                            { internet.value = it; Prefs.internetEnabled = it }
                        PrefSwitch(Icons.Filled.CloudSync, tr("pref_internet_dbrw"), internetDbRw.value) {
                            internetDbRw.value = it; Prefs.internetDbReadWrite = it
                            // Rescheduling after the write makes the sync loop see the new R/W
                            // setting. Without it the old schedule would keep running.
                            BackgroundSyncLoop.reschedule()
                        }
                        // Breach checks and favicons depend on internet access, so both switches
                        // are shown inactive while internet is off.
                        PrefSwitch(Icons.Filled.Shield, tr("pref_breach"), breach.value,
                            active = internet.value) { breach.value = it; Prefs.breachCheckEnabled = it }
                        // This scope is tied to the composition. Leaving the pane cancels an
                        // unfinished favicon fetch, which still triggers the completion handler.
                        val favScope = rememberCoroutineScope()
                        var favRunning by remember { mutableStateOf(false) }
                        var favDone by remember { mutableStateOf(0) }
                        var favTotal by remember { mutableStateOf(0) }
                        var offerFavicon by remember { mutableStateOf(false) }
                        PrefSwitch(Icons.Filled.Image, tr("pref_favicons"), favicon.value,
                            active = internet.value) { on ->
                            favicon.value = on; Prefs.faviconEnabled = on
                            // Appena attivate con internet già on → chiedi di scaricare le icone ora.
                            if (on && internet.value && faviconDb != null) offerFavicon = true
                        }
                        if (prefVisible(tr("pref_favicons"))) SectionFooter(tr("pref_favicon_where"))
                        if (favRunning) {
                            LinearProgressIndicator(
                                progress = { if (favTotal == 0) 0f else favDone.toFloat() / favTotal },
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
                            )
                            Text("$favDone / $favTotal", modifier = Modifier.padding(horizontal = 16.dp),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall)
                        }
                        // Offerta unica: dopo l'attivazione delle favicon.
                        if (offerFavicon && faviconDb != null) {
                            AlertDialog(onDismissRequest = { offerFavicon = false },
                                confirmButton = { TextButton(onClick = {
                                    offerFavicon = false; favRunning = true
                                    favScope.launch {
                                        // The progress callback writes Compose state, so the bar
                                        // and the "done / total" text recompose as icons arrive.
                                        FaviconBatch.updateAllIcons(faviconDb) { d, t -> favDone = d; favTotal = t }
                                    }.invokeOnCompletion { favRunning = false; onFaviconUpdated() }
                                }) { Text(tr("pref_favicons_offer_yes")) } },
                                dismissButton = { TextButton(onClick = { offerFavicon = false }) {
                                    Text(tr("pref_favicons_offer_no")) } },
                                title = { Text(tr("pref_favicons_offer_title")) },
                                text = { Text(tr("pref_favicons_offer_text")) })
                        }
                        // The hint explains why the switches above are inactive. It is shown only
                        // while internet is off.
                        if (!internet.value && prefVisible(tr("pref_breach")))
                            SectionFooter(tr("hint_enable_enrich"))
                        // Connettori cloud (opt-in).
                        var cloudConn by remember { mutableStateOf(CloudConfig.connectorsEnabled) }
                        // Cloud connectors, background sync and remote biometry are active only in
                        // cloud R/W mode.
                        PrefSwitch(Icons.Filled.CloudQueue, tr("cloud_connectors"), cloudConn,
                            active = internetDbRw.value) {
                            cloudConn = it; CloudConfig.connectorsEnabled = it
                        }
                        // Aggiorna nel background i database cloud (solo in modalità R/W cloud).
                        PrefSwitch(Icons.Filled.Sync, tr("pref_background_sync"), backgroundSync.value,
                            active = internetDbRw.value) {
                                backgroundSync.value = it; Prefs.backgroundSyncEnabled = it
                                BackgroundSyncLoop.reschedule()
                            }
                        // The biometry switch appears only where WindowsHello reports it is
                        // available.
                        if (WindowsHello.available) {
                            PrefSwitch(Icons.Filled.Fingerprint, tr("pref_remote_biometry"),
                                remoteBio.value, active = internetDbRw.value) {
                                    remoteBio.value = it; Prefs.remoteSecretsRequireBiometry = it
                                    // Turning remote biometry on also switches background sync
                                    // off, in both the UI state and Prefs. Turning it off leaves
                                    // background sync off until the user re-enables it.
                                    if (it) { backgroundSync.value = false; Prefs.backgroundSyncEnabled = false }
                                    BackgroundSyncLoop.reschedule()
                                }
                        }

    }
}
