package com.talvotro.kipass.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Accessibility
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.BlurOn
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Save
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ScreenLockPortrait
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Accent seeds offered in Settings; null is the plain Material palette. */
private val accents = listOf(
    null, Color(0xFF1E5AA8), Color(0xFF2E7D32), Color(0xFFC62828), Color(0xFF6A1B9A), Color(0xFFEF6C00),
)

/**
 * The Settings dialog: appearance, accent and app icon, language, locking, saving and backups,
 * screen protection, keyboard shortcuts and quick access, the online features, camouflage and
 * accessibility. Each change is stored in [Prefs] at once. The search field at the top keeps only
 * the rows whose label holds the typed text ([prefVisible]).
 *
 * [vault] is the open base the online section may fetch website icons for (none: the offer is not
 * made); [onBaseChanged] runs once such a pass has saved it.
 */
@Composable
internal fun SettingsScreen(vault: Vault? = VaultSessions.vaults.lastOrNull(), onBaseChanged: () -> Unit = {}) {
    // The query is handed down through [LocalSettingsQuery], so each row decides for itself
    // whether it shows.
    var query by remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        OutlinedTextField(
            query, { query = it }, Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("settings-search"),
            placeholder = { Text(tr("settings_search")) },
            leadingIcon = { androidx.compose.material3.Icon(Icons.Filled.Search, null) },
            singleLine = true,
        )
        CompositionLocalProvider(LocalSettingsQuery provides query) { SettingsRows(vault, onBaseChanged) }
    }
}

@Composable
private fun SettingsRows(vault: Vault?, onBaseChanged: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Section(tr("settings_appearance"))
        // The appearance chips have no label of their own, so the section title stands in as their
        // search text.
        if (prefVisible(tr("settings_appearance"))) Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            for (a in listOf("system", "light", "dark")) FilterChip(
                selected = ThemeState.appearance == a,
                onClick = { Prefs.appearance = a; ThemeState.appearance = a },
                label = { Text(tr("appearance_$a")) },
                modifier = Modifier.testTag("appearance:$a"),
            )
        }
        if (prefVisible(tr("accent"))) Row(
            Modifier.padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("accent"))
            // A null accent is drawn in surfaceVariant. The current choice gets a 3 dp ring, the
            // others 1 dp.
            for (c in accents) Box(
                Modifier.size(24.dp).background(c ?: MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                    .border(if (ThemeState.accent == c) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    .clickable { ThemeState.accent = c },
            )
        }

        AppIconPicker()

        Section(tr("settings_language"))
        if (prefVisible(tr("settings_language"))) LanguagePicker()

        Section(tr("settings_security"))
        // The range runs up to 86 400 seconds, which is one day.
        PrefNumber(tr("pref_auto_lock"), Prefs.autoLockSeconds, 0..86_400) { Prefs.autoLockSeconds = it }
        PrefSwitchState(Icons.Filled.BlurOn, tr("pref_blur_before_lock"), Prefs.blurBeforeLock) {
            Prefs.blurBeforeLock = it
        }
        PrefNumber(tr("pref_blur_lead"), Prefs.blurBeforeLockLead, 0..600) { Prefs.blurBeforeLockLead = it }
        PrefSwitchState(Icons.Filled.Lock, tr("pref_lock_on_focus_loss"), Prefs.lockOnFocusLoss) {
            Prefs.lockOnFocusLoss = it
        }
        PrefNumber(tr("pref_lock_on_focus_loss_delay"), Prefs.lockOnFocusLossDelay, 0..3_600) {
            Prefs.lockOnFocusLossDelay = it
        }
        // With 0 [SecretClipboard] never clears the clipboard.
        PrefNumber(tr("pref_clipboard_clear"), Prefs.clipboardClearSeconds, 0..3_600) {
            Prefs.clipboardClearSeconds = it
        }
        PrefSwitchState(
            Icons.Filled.ScreenLockPortrait,
            tr("pref_require_password_restart"),
            Prefs.requirePasswordAfterRestart,
        ) { Prefs.requirePasswordAfterRestart = it }
        PrefSwitchState(
            Icons.Filled.VisibilityOff,
            tr("pref_screen_capture"),
            ScreenCaptureProtectionState.enabled,
        ) { ScreenCaptureProtectionState.set(it) }
        if (prefVisible(tr("pref_screen_capture"))) SectionFooter(tr("pref_screen_capture_where"))

        Section(tr("settings_secure_store"))
        if (prefVisible(tr("settings_secure_store"))) SecureStoreSection()
        if (prefVisible(tr("settings_recovery"))) RecoverySettingsSection(vault)
        if (prefVisible(tr("key_factors"))) vault?.let { HardwareKeySection(it) { onBaseChanged() } }
        Section(tr("settings_audit_log"))
        if (prefVisible(tr("settings_audit_log"))) AuditLogSection()

        Section(tr("settings_saving"))
        PrefSwitchState(Icons.Filled.Save, tr("pref_auto_save"), Prefs.autoSave) { Prefs.autoSave = it }
        PrefSwitchState(Icons.Filled.Backup, tr("pref_backup_before_saving"), Prefs.backupBeforeSaving) {
            Prefs.backupBeforeSaving = it
        }
        // The minimum of 1 means at least one backup is always allowed.
        PrefNumber(tr("pref_max_backups"), Prefs.maxBackups, 1..100) { Prefs.maxBackups = it }
        PrefNumber(tr("pref_backup_reminder_days"), Prefs.backupReminderDays, 0..365) { Prefs.backupReminderDays = it }

        Section(tr("settings_shortcuts"))
        ShortcutRows()
        PrefSwitchState(Icons.Filled.Keyboard, tr("pref_quick_access"), Prefs.quickAccessEnabled) {
            Prefs.quickAccessEnabled = it; QuickAccess.enabled = it
        }
        QuickAccessChordRow()

        Section(tr("settings_online"))
        OnlineRows(vault, onBaseChanged)

        Section(tr("settings_other"))
        PrefSwitchState(Icons.Filled.VisibilityOff, tr("pref_camouflage"), CamouflageState.active) {
            if (it) CamouflageState.enter() else CamouflageState.exit()
        }
        PrefSwitchState(Icons.Filled.Accessibility, tr("pref_accessibility"), Prefs.accessibilityEnhancements) {
            Prefs.accessibilityEnhancements = it
        }
    }
}

/** A section title; while a search is typed only the matching rows show, without titles. */
@Composable
private fun Section(title: String) {
    // While a query is typed, all titles are hidden, since the matching rows from different
    // sections run together.
    if (LocalSettingsQuery.current.isBlank()) Text(
        title,
        Modifier.padding(start = 16.dp, top = 12.dp),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A [PrefSwitch] that shows its own change at once; [store] writes it to [Prefs]. */
@Composable
private fun PrefSwitchState(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    initial: Boolean,
    store: (Boolean) -> Unit,
) {
    // The value is taken from [initial] only once. After that the switch shows its own state, even
    // if [initial] changes.
    var on by remember { mutableStateOf(initial) }
    PrefSwitch(icon, label, on) { on = it; store(it) }
}

/** A whole-number setting; values outside [range] or not numbers are not stored. */
@Composable
private fun PrefNumber(label: String, initial: Int, range: IntRange, store: (Int) -> Unit) {
    // An invisible row returns before its state is remembered, so hiding and showing it again
    // reloads the stored value.
    if (!prefVisible(label)) return
    var text by remember { mutableStateOf(initial.toString()) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        OutlinedTextField(
            text,
            { t -> text = t.filter { it.isDigit() }.take(6); text.toIntOrNull()?.takeIf { it in range }?.let(store) },
            Modifier.width(120.dp).testTag("number:$label"),
            singleLine = true,
            isError = text.toIntOrNull()?.let { it !in range } ?: true,
        )
    }
}

/** The app language: the system's, or one of the bundled ones, listed by English name. */
@Composable
private fun LanguagePicker() {
    var open by remember { mutableStateOf(false) }
    val current = Prefs.language
    Box(Modifier.padding(horizontal = 16.dp)) {
        OutlinedButton(onClick = { open = true }, Modifier.testTag("language")) {
            // An empty language means the system language.
            Text(if (current.isEmpty()) tr("language_system") else langEnglishName(current))
        }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(text = { Text(tr("language_system")) }, onClick = { I18n.setLanguage(""); open = false })
            // "en" is added in case the bundles leave it out. distinct keeps it from being listed
            // twice.
            for (code in (I18n.bundleCodes + "en").distinct().sortedWith(byEnglishName)) DropdownMenuItem(
                text = { Text(langEnglishName(code)) },
                onClick = { I18n.setLanguage(code); open = false },
            )
        }
    }
}

/** One row per rebindable action: its chord, and Change, which records the next chord pressed. */
@Composable
private fun ShortcutRows() {
    var capturing by remember { mutableStateOf<ShortcutAction?>(null) }
    var rev by remember { mutableStateOf(0) }
    val error = remember { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    for (action in ShortcutAction.values()) if (prefVisible(tr("kb_action_" + action.id))) Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("kb_action_" + action.id), Modifier.weight(1f))
        if (capturing == action) {
            // Remembered per action, so a recomposition during capture keeps the same handler.
            // Finishing clears capture and bumps [rev].
            val handler = remember(action) { ShortcutCaptureKeyHandler({ capturing = null; rev++ }, action, error) }
            Text(
                error.value.ifEmpty { tr("kb_press") },
                Modifier.onPreviewKeyEvent(handler).focusRequester(focus).focusable().testTag("capture"),
                color = if (error.value.isEmpty()) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.error
                },
            )
            // Focus moves to the capture text so the next key press reaches the handler.
            LaunchedEffect(action) { focus.focusSafely() }
        } else {
            // Reading [rev] here makes the label recompose after a rebind or a reset. [rev] never
            // goes below 0, so the label always shows.
            Text(if (rev >= 0) shortcutLabel(action) else "", Modifier.testTag("chord:${action.id}"))
            OutlinedButton(
                onClick = { error.value = ""; capturing = action },
                Modifier.padding(start = 8.dp).testTag("rebind:${action.id}"),
            ) {
                Text(tr("kb_change"))
            }
        }
    }
    if (prefVisible(tr("kb_reset"))) OutlinedButton(
        onClick = { KeyboardShortcuts.resetAll(); rev++ },
        Modifier.padding(horizontal = 16.dp),
    ) { Text(tr("kb_reset")) }
}

/** The quick-access chord and Change, which records the next modifier+key pressed ([chordKeyHandler]). */
@Composable
private fun QuickAccessChordRow() {
    if (!prefVisible(tr("pref_quick_access_chord"))) return
    val capturing = remember { mutableStateOf(false) }
    val chord = remember { mutableStateOf(Prefs.quickAccessChord) }
    val focus = remember { FocusRequester() }
    // Created once. It works on the same two states it got here.
    val handler = remember { chordKeyHandler(capturing, chord) }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(tr("pref_quick_access_chord"), Modifier.weight(1f))
        if (capturing.value) {
            Text(
                tr("kb_press"),
                Modifier.onPreviewKeyEvent(handler).focusRequester(focus).focusable().testTag("quick-access-capture"),
                color = MaterialTheme.colorScheme.primary,
            )
        } else {
            Text(chord.value, Modifier.testTag("quick-access-chord"))
            OutlinedButton(
                onClick = { capturing.value = true },
                Modifier.padding(start = 8.dp).testTag("quick-access-rebind"),
            ) { Text(tr("kb_change")) }
        }
    }
    // Keyed on the capture flag, so focus is requested each time capture starts.
    LaunchedEffect(capturing.value) { focusCapture(capturing, focus) }
}

/**
 * The online features ([PreferencesPaneContent]: internet, cloud read-write, breach check, website
 * icons, cloud connectors, background sync, remote biometry), the background sync interval and
 * LAN sync. The website-icon pass runs on [vault] unless it is read-only.
 */
@Composable
private fun OnlineRows(vault: Vault?, onBaseChanged: () -> Unit) {
    val internet = remember { mutableStateOf(Prefs.internetEnabled) }
    val internetDbRw = remember { mutableStateOf(Prefs.internetDbReadWrite) }
    val breach = remember { mutableStateOf(Prefs.breachCheckEnabled) }
    val favicon = remember { mutableStateOf(Prefs.faviconEnabled) }
    val backgroundSync = remember { mutableStateOf(Prefs.backgroundSyncEnabled) }
    val remoteBio = remember { mutableStateOf(Prefs.remoteSecretsRequireBiometry) }
    // There is no icon pass for a read-only base or when no base is open. The offer is then left
    // out.
    val iconBase = vault?.takeIf { !it.readOnly }
    // [PreferencesPaneContent] returns a composable, which is invoked at once.
    PreferencesPaneContent(
        iconBase?.db, internet, internetDbRw, breach, favicon,
        { iconBase?.let { saveAfterIcons(it, onBaseChanged) } },
        backgroundSync, remoteBio,
    )()
    // The interval runs from 15 minutes to 10 080 minutes, which is seven days. A stored change
    // also reschedules the running loop.
    PrefNumber(tr("pref_background_sync_interval"), Prefs.backgroundSyncIntervalMinutes, 15..10_080) {
        Prefs.backgroundSyncIntervalMinutes = it; BackgroundSyncLoop.reschedule()
    }
    PrefSwitchState(Icons.Filled.Lan, tr("pref_lan_sync"), Prefs.lanSyncEnabled) { Prefs.lanSyncEnabled = it }
}

/**
 * After a website-icon pass the base holds the new icons: it is saved at once, as an icon import
 * is, unless it was locked meanwhile; a failed save leaves it marked unsaved.
 */
private fun saveAfterIcons(v: Vault, onBaseChanged: () -> Unit) {
    // This runs in a scope of its own on Main, not tied to the dialog, so the save finishes if
    // Settings closes.
    CoroutineScope(Dispatchers.Main).launch {
        // Compared by identity: if the base was locked meanwhile, its session is gone and nothing
        // is saved.
        if (VaultSessions.vaults.none { it === v }) return@launch
        // The save runs on IO. A failure only marks the base unsaved, and [onBaseChanged] runs
        // either way.
        withContext(Dispatchers.IO) { v.saveResult() }.onFailure { v.savedDirty = true }
        onBaseChanged()
    }
}

/** The app icon for the windows and the tray ([AppIconState]): the bundled ones, the custom one, or an image file. */
@Composable
private fun AppIconPicker() {
    if (!prefVisible(tr("pref_app_icon"))) return
    // "custom" is listed only when a custom icon exists.
    val keys = AppIconState.order + if (AppIconState.hasCustom()) listOf("custom") else emptyList()
    Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(tr("pref_app_icon"), Modifier.padding(end = 12.dp))
        Text(
            AppIconState.labels[AppIconState.key] ?: tr("pref_app_icon_custom"),
            Modifier.testTag("app-icon"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    FlowRow(
        Modifier.padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        for (k in keys) {
            // The custom file's modification time is part of the key, so a replaced custom image
            // is loaded again. Bundled icons use 0 and load once.
            val stamp = if (k == "custom") AppIconState.customFile.lastModified() else 0L
            // A key with no image is skipped rather than drawn empty.
            val bitmap = remember(k, stamp) { AppIconState.image(k)?.toComposeImageBitmap() } ?: continue
            Image(
                bitmap, AppIconState.labels[k] ?: tr("pref_app_icon_custom"),
                Modifier.size(32.dp)
                    .then(
                        if (AppIconState.key == k) {
                            Modifier.border(2.dp, MaterialTheme.colorScheme.primary)
                        } else {
                            Modifier
                        },
                    )
                    .clickable { AppIconState.choose(k) }.testTag("appicon:$k"),
            )
        }
        OutlinedButton(onClick = { chooseFile(tr("pref_app_icon_custom"))?.let { AppIconState.setCustom(it) } }) {
            Text(tr("pref_app_icon_custom"))
        }
    }
}
