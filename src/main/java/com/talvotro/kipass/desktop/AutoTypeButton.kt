package com.talvotro.kipass.desktop

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import kotlinx.coroutines.launch

/**
 * Auto-type for the entry pane: after a 3-second countdown, time to focus the target window, the
 * entry's sequence ([AutoType.sequence]: its AutoType field, else {USERNAME}{TAB}{PASSWORD}{ENTER})
 * is typed into the focused window, and the auto-type is recorded in the audit log under [db]'s
 * name ([autoTypeCountdown]). Shown only where [AutoType] can type (a display, not Wayland's).
 */
@Composable
internal fun AutoTypeButton(e: KdbxEntry, db: KdbxDatabase) {
    if (!remember { AutoType.isAvailable() && !AutoTypeFocusedWindow.isWayland }) return
    val countdown = remember(e) { mutableStateOf(0) }
    val running = remember(e) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    OutlinedButton(
        onClick = {
            running.value = true
            scope.launch { try { autoTypeCountdown(db, e, countdown) } finally { running.value = false } }
        },
        enabled = !running.value,
        modifier = Modifier.testTag("auto-type"),
    ) {
        Text(if (countdown.value > 0) trf("auto_type_countdown", countdown.value) else tr("auto_type"))
    }
}
