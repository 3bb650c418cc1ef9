package com.talvotro.kipass.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import androidx.compose.ui.window.rememberDialogState
import com.talvotro.kipass.kdbx.allEntries
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Everything inside one window: the open screen or the open base, the privacy veil, the auto-lock,
 * and the Settings, Help and First steps panes (one at a time). The focused window answers the
 * menu and tray actions through [TrayBridge].
 */
@Composable
fun WindowBody(
    scheme: ColorScheme,
    isFocused: Boolean,
    showPreferences: Boolean,
    showHelp: Boolean,
    showFirstSteps: Boolean,
    onClosePanes: () -> Unit,
    onOpenPreferences: () -> Unit = {},
) = MaterialTheme(colorScheme = scheme) {
    val vaults = VaultSessions.vaults
    var activeId by remember { mutableStateOf<String?>(null) }
    var opening by remember { mutableStateOf(false) }
    var preselect by remember { mutableStateOf(StartupOpen.file) }
    var binRequest by remember { mutableStateOf(0) }
    // This state is shared with TotpImportScreen so it can open the new-base pane. showNewBase
    // delegates to it.
    val creating = remember { mutableStateOf(false) }
    var showNewBase by creating
    val totpNewPaste = remember { mutableStateOf(false) }
    var reloads by remember { mutableStateOf(0) }
    var tool by remember { mutableStateOf<String?>(null) }
    var totpListFor by remember { mutableStateOf<String?>(null) }
    var showRemote by remember { mutableStateOf(false) }
    var showCloud by remember { mutableStateOf(false) }
    var shortcutTyped by remember { mutableStateOf(false) }
    val pendingImport = remember { mutableStateOf<Triple<ByteArray, String, String?>?>(null) }
    // When activeId is null or names a locked base, the window falls back to the Vault added last.
    val active = vaults.firstOrNull { it.id == activeId } ?: vaults.lastOrNull()

    fun lock() {
        // A decoy's copy is not offered again on the open screen.
        active?.let { preselect = if (it.isDecoy) null else it.file; VaultSessions.lock(it.id) }
        activeId = null
    }

    // Only the focused window installs the tray callbacks, so menu actions reach it. SideEffect
    // reinstalls them after every recomposition, which keeps the captured state current.
    if (isFocused) SideEffect {
        TrayBridge.hasBase = active != null && !opening
        // The comparison with false covers a null active.
        TrayBridge.writable = active?.readOnly == false && !opening
        TrayBridge.openDatabase = { opening = true }
        TrayBridge.onOpenAnother = { opening = true }
        TrayBridge.openRecent = { preselect = it.file; opening = true }
        TrayBridge.onRemoveRecent = { Recents.remove(it); TrayBridge.recents = Recents.all(); AwtTray.show() }
        TrayBridge.onShowSession = { id, totp -> activeId = id; opening = false; if (totp) totpListFor = id }
        TrayBridge.onLock = { lock() }
        TrayBridge.onRecycleBin = { binRequest++ }
        TrayBridge.onGenerate = { tool = "generate_password" }
        TrayBridge.onGenerateQr = { tool = "qr_generator" }
        TrayBridge.onShamirAtelier = { tool = "shamir_title" }
        TrayBridge.onImportTotp = { totpNewPaste.value = true }
        TrayBridge.onCloud = { showCloud = true }
        // A pending import is cleared so that a plain new base does not pick up a file chosen
        // earlier.
        TrayBridge.onNewBase = { pendingImport.value = null; showNewBase = true }
        TrayBridge.onImportNew = { format ->
            chooseFile(tr("import_" + format))?.let {
                pendingImport.value = Triple(it.readBytes(), format, null)
                showNewBase = true
            }
        }
    }

    // Auto-lock after Prefs.autoLockSeconds without activity; with Prefs.blurBeforeLock the veil
    // comes down Prefs.blurBeforeLockLead seconds before.
    LaunchedEffect(Unit) {
        // Revealing counts as activity, so the veil does not drop again on the next tick.
        PrivacyVeilState.onReveal = {
            PrivacyVeilState.veiled = false
            VaultSessions.lastActivity.value = System.currentTimeMillis()
        }
        // With Prefs.lockOnFocusLoss the bases also lock Prefs.lockOnFocusLossDelay seconds after
        // the focus left the program's windows.
        var unfocusedSince = 0L
        while (true) {
            // Two checks per second, so a lock can come up to 0.5 s late.
            delay(500)
            val now = System.currentTimeMillis()
            // 0 means focused or the option off. Otherwise the first tick that saw focus lost is
            // kept. For example, with the focus lost at 10 000 ms, a 5 s delay locks at the first
            // tick at or after 15 000 ms.
            unfocusedSince =
                if (AppFocusTracker.focused || !Prefs.lockOnFocusLoss) 0L else unfocusedSince.takeIf { it > 0 } ?: now
            // With no base open there is nothing to veil or lock, but the focus time above is
            // still tracked.
            if (vaults.isEmpty()) continue
            // A value of 0 or less turns off the idle lock. For example, with 300 s and a 10 s
            // lead, the veil drops at 290 s idle and the lock comes at 300 s.
            val limit = Prefs.autoLockSeconds * 1000L
            val idle = now - VaultSessions.lastActivity.value
            if (limit > 0 && Prefs.blurBeforeLock && idle >= limit - Prefs.blurBeforeLockLead * 1000L) {
                PrivacyVeilState.veiled = true
            }
            // The focus-loss lock applies even when the idle lock is off.
            val focusLost = unfocusedSince > 0 && now - unfocusedSince >= Prefs.lockOnFocusLossDelay * 1000L
            if ((limit > 0 && idle >= limit) || focusLost) {
                active?.let { preselect = if (it.isDecoy) null else it.file }
                // vaults is shared, so this locks the bases of every window.
                VaultSessions.lockAll()
                // The veil is lifted after locking, so the next unlock starts unveiled.
                PrivacyVeilState.veiled = false
            }
        }
    }

    Surface(Modifier.fillMaxSize()) {
        Box(
            Modifier.fillMaxSize()
                .veilMoveNoActivity()
                .countsAsActivity()
                .onPreviewKeyEvent {
                    // The character that Ctrl+, types comes next as a key event of its own; it is
                    // swallowed too, so that the focused text field does not get it.
                    if (it.type == KeyEventType.Unknown) {
                        // The event is swallowed only when it follows the shortcut, and the flag
                        // is reset either way.
                        return@onPreviewKeyEvent shortcutTyped.also { shortcutTyped = false }
                    }
                    shortcutTyped = shortcutOf(it) == ShortcutAction.PREFERENCES
                    if (shortcutTyped) onOpenPreferences()
                    shortcutTyped
                },
        ) {
            // onCancel is offered only when there is an open base to return to.
            if (active == null || opening) {
                UnlockScreen(
                    preselect = preselect,
                    onOpened = { activeId = it.id; opening = false },
                    onCancel = if (active != null) ({ opening = false }) else null,
                    onOpenRemote = { showRemote = true },
                )
            } else {
                FileJobs(active, isFocused) { reloads++ }
                OpenBasePane(
                    active,
                    binRequest,
                    reloads,
                    onSelect = { activeId = it },
                    onOpenAnother = { opening = true },
                    onLock = { lock() },
                )
            }
            // The veil is drawn last so it covers the pane, and only while some base is open.
            if (PrivacyVeilState.veiled && vaults.isNotEmpty()) {
                Box(
                    Modifier.fillMaxSize().background(MaterialTheme.colorScheme.surfaceVariant)
                        .clickable { PrivacyVeilState.onReveal() }.testTag("veil"),
                    contentAlignment = Alignment.Center,
                ) { Text(tr("veil_reveal"), style = MaterialTheme.typography.titleMedium) }
            }
        }
    }

    // If the base is locked, the lookup fails and the TOTP pane closes by itself.
    vaults.firstOrNull { it.id == totpListFor }?.let { v ->
        Pane(tr("totp_list"), { totpListFor = null }) { TotpList(v) }
    }
    tool?.let { key ->
        Pane(tr(key), { tool = null }) {
            when (key) {
                "qr_generator" -> QrScreen()
                // With a base open, the workshop also makes its recovery copy.
                "shamir_title" -> Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    ShamirScreen()
                    active?.let { RecoveryCopyScreen(it) }
                }
                else -> GeneratorScreen()
            }
        }
    }
    if (totpNewPaste.value) Pane(tr("import_totp"), { totpNewPaste.value = false }) {
        TotpImportScreen(pendingImport, totpNewPaste, creating)
    }
    if (showRemote) Pane(tr("remote_open"), { showRemote = false }) {
        RemoteOpenScreen { activeId = it.id; opening = false; showRemote = false }
    }
    if (showCloud) Pane(tr("cloud_open"), { showCloud = false }) {
        CloudScreen { activeId = it.id; opening = false; showCloud = false }
    }
    if (showNewBase) Pane(tr("new_base_title"), { showNewBase = false }) {
        NewBaseScreen(pendingImport) { activeId = it.id; opening = false; showNewBase = false }
    }
    when {
        showPreferences -> Pane(tr("settings_menu"), onClosePanes) {
            SettingsScreen(active, onBaseChanged = { reloads++ })
        }
        showHelp -> Pane(tr("help"), onClosePanes) { Text(tr("help_text")) }
        showFirstSteps -> Pane(tr("first_steps"), onClosePanes) { Text(tr("first_steps_text")) }
    }
}

/** A pane in its own dialog window, closed by its button or the window's close box. */
@Composable
internal fun Pane(title: String, onClose: () -> Unit, content: @Composable () -> Unit) {
    DialogWindow(
        onCloseRequest = onClose,
        title = title,
        state = rememberDialogState(width = 640.dp, height = 520.dp),
    ) {
        // Input in a dialog window also keeps the bases unlocked.
        Surface(Modifier.fillMaxSize().countsAsActivity()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(title, style = MaterialTheme.typography.headlineSmall)
                // The weighted, scrolling box keeps the Close button in view however long the
                // content is.
                Box(Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState())) { content() }
                Button(onClick = onClose, modifier = Modifier.align(Alignment.End)) { Text(tr("close")) }
            }
        }
    }
}

/** Key and pointer input in a window of the program restarts the idle time of the auto-lock. */
private fun Modifier.countsAsActivity() =
    pointerInput(Unit) { awaitPointerEventScope { watchActivity(VaultSessions.lastActivity) } }
        .onPreviewKeyEvent { VaultSessions.lastActivity.value = System.currentTimeMillis(); false }

/**
 * The veil drawn under a resting pointer makes Compose send a move that does not move. That move is
 * the veil's, not the user's: while the veil is up, it leaves the idle time as it was.
 */
private fun Modifier.veilMoveNoActivity() = pointerInput(Unit) {
    awaitPointerEventScope {
        while (true) {
            // The Initial pass runs before any other handler, so before holds the idle time from
            // before this event.
            awaitPointerEvent(PointerEventPass.Initial)
            val before = VaultSessions.lastActivity.value
            val ev = awaitPointerEvent(PointerEventPass.Final)
            // Only a move that changes no position and has no button pressed counts as the veil's
            // own.
            val still = ev.type == PointerEventType.Move &&
                ev.changes.all { it.position == it.previousPosition && !it.pressed }
            if (PrivacyVeilState.veiled && still) VaultSessions.lastActivity.value = before
        }
    }
}

/** The open base: a tab per open base, save, lock, and the browse screen. */
@Composable
private fun OpenBasePane(
    vault: Vault,
    binRequest: Int,
    reloads: Int,
    onSelect: (String) -> Unit,
    onOpenAnother: () -> Unit,
    onLock: () -> Unit,
) {
    // remember(vault) resets this state for each base. dirty starts from savedDirty, so switching
    // tabs keeps the unsaved mark.
    var dirty by remember(vault) { mutableStateOf(vault.savedDirty) }
    var status by remember(vault) { mutableStateOf<String?>(null) }
    var saves by remember(vault) { mutableStateOf(0) }
    var lanSync by remember(vault) { mutableStateOf(false) }
    var health by remember(vault) { mutableStateOf(false) }
    var backup by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    var saving by remember(vault) { mutableStateOf(false) }
    fun save() {
        // One save at a time, on the window's thread: the base's XML tree is not safe to read while
        // another thread merges or serializes it, and the screen reads it as it redraws.
        if (vault.readOnly || saving) return
        // saving is set before the launch, so a Ctrl+S or an auto-save that arrives meanwhile is
        // ignored and dirty stays true.
        saving = true
        scope.launch {
            vault.saveResult()
                .also { saving = false }
                .onSuccess { fetchFailed ->
                    vault.savedDirty = false
                    dirty = false
                    // saves++ changes the key given to BrowseScreen, which makes it reload after
                    // the save.
                    saves++
                    status = tr(if (fetchFailed) "saved_remote_skipped" else "saved")
                }
                .onFailure { status = trf("save_failed", it.message ?: it.javaClass.simpleName) }
        }
    }
    Column(
        Modifier.fillMaxSize().padding(16.dp).onPreviewKeyEvent {
            // Ctrl+S saves.
            if (it.type == KeyEventType.KeyDown && it.isCtrlPressed && it.key == Key.S) { save(); true } else false
        },
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The bar wraps onto more lines when its tabs and buttons do not fit the window's width.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            for (v in VaultSessions.vaults) {
                FilterChip(selected = v.id == vault.id, onClick = { onSelect(v.id) }, label = { Text(v.displayName) })
            }
            OutlinedButton(onClick = onOpenAnother) { Text(tr("open_another")) }
            if (!vault.readOnly) {
                Button(onClick = { save() }, enabled = dirty, modifier = Modifier.testTag("save")) { Text(tr("save")) }
            }
            OutlinedButton(onClick = { health = true }, modifier = Modifier.testTag("health")) {
                Text(tr("health_title"))
            }
            OutlinedButton(onClick = { backup = true }, modifier = Modifier.testTag("external-backup")) {
                Text(tr("ext_backup_title"))
            }
            // LAN sync merges into the base, so only a writable base offers it.
            if (Prefs.lanSyncEnabled && !vault.readOnly) {
                OutlinedButton(onClick = { lanSync = true }, modifier = Modifier.testTag("lan-sync")) {
                    Text(tr("lan_sync"))
                }
            }
            Button(onClick = onLock, modifier = Modifier.testTag("lock")) { Text(tr("lock")) }
            status?.let { Text(it, Modifier.testTag("status"), style = MaterialTheme.typography.bodySmall) }
        }
        // The banner waits while the backup dialog is open, then checks again whether a backup is due.
        if (!backup) BackupReminderBanner(vault) { backup = true }
        if (backup) Pane(tr("ext_backup_title"), { backup = false }) { ExternalBackupScreen(vault) }
        if (health) Pane(tr("health_title"), { health = false }) { HealthScreen(vault) }
        if (lanSync) Pane(tr("lan_sync"), { lanSync = false }) {
            LanSyncScreen(vault) { dirty = false; saves++; status = tr("saved") }
        }
        // saves and reloads are summed, so a bump of either one refreshes the browse screen.
        BrowseScreen(vault, binRequest, saves + reloads) {
            dirty = true
            status = null
            // An auto-save attempt follows every change. If a save is already running, the change
            // stays marked dirty.
            if (Prefs.autoSave) save()
        }
    }
}

/** Path of the file given at start, for the open screen. */
internal fun startupFile(args: Array<String>): File? =
    args.firstOrNull { it.endsWith(".kdbx", ignoreCase = true) }?.let { File(it) }

/** The rebindable action a key press stands for (Ctrl, or Cmd on macOS, held), or null. */
internal fun shortcutOf(ev: KeyEvent): ShortcutAction? =
    if (ev.type != KeyEventType.KeyDown) null
    else KeyboardShortcuts.chordOf(ev, ev.isCtrlPressed || ev.isMetaPressed)?.let { KeyboardShortcuts.actionFor(it) }

/** The entries of [vault] that hold a TOTP secret, with their current codes (the tray's code list). */
@Composable
private fun TotpList(vault: Vault) {
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    // now ticks once a second.
    LaunchedEffect(Unit) { while (true) { delay(1000); now = System.currentTimeMillis() } }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // now is part of each row's key, so every tick rebuilds the row and totpCodeOf runs again.
        for (e in vault.db.allEntries().filter { it.stringField("otp").isNotEmpty() }) key(e.uuid, now) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(e.title, Modifier.weight(1f))
                Text(
                    totpCodeOf(e),
                    Modifier.padding(horizontal = 12.dp).testTag("totp:" + e.title),
                    style = MaterialTheme.typography.titleMedium,
                )
                OutlinedButton(onClick = { copyTotpCode(e, vault.db) }) { Text(tr("copy")) }
            }
        }
    }
}
