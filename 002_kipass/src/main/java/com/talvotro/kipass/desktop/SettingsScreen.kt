package com.talvotro.kipass.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Save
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** Accent seeds offered in Settings; null is the plain Material palette. */
private val accents = listOf(null, Color(0xFF1E5AA8), Color(0xFF2E7D32), Color(0xFFC62828), Color(0xFF6A1B9A), Color(0xFFEF6C00))

/**
 * The Settings dialog: appearance and accent, language, locking, saving and backups, screen
 * protection, camouflage and accessibility. Each change is stored in [Prefs] at once.
 */
@Composable
internal fun SettingsScreen() {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Section(tr("settings_appearance"))
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (a in listOf("system", "light", "dark")) FilterChip(
                selected = ThemeState.appearance == a,
                onClick = { Prefs.appearance = a; ThemeState.appearance = a },
                label = { Text(tr("appearance_$a")) },
                modifier = Modifier.testTag("appearance:$a"),
            )
        }
        Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(tr("accent"))
            for (c in accents) Box(
                Modifier.size(24.dp).background(c ?: MaterialTheme.colorScheme.surfaceVariant, CircleShape)
                    .border(if (ThemeState.accent == c) 3.dp else 1.dp, MaterialTheme.colorScheme.outline, CircleShape)
                    .clickable { ThemeState.accent = c },
            )
        }

        Section(tr("settings_language"))
        LanguagePicker()

        Section(tr("settings_security"))
        PrefNumber(tr("pref_auto_lock"), Prefs.autoLockSeconds, 0..86_400) { Prefs.autoLockSeconds = it }
        PrefSwitchState(Icons.Filled.BlurOn, tr("pref_blur_before_lock"), Prefs.blurBeforeLock) { Prefs.blurBeforeLock = it }
        PrefNumber(tr("pref_blur_lead"), Prefs.blurBeforeLockLead, 0..600) { Prefs.blurBeforeLockLead = it }
        PrefSwitchState(Icons.Filled.Lock, tr("pref_lock_on_focus_loss"), Prefs.lockOnFocusLoss) { Prefs.lockOnFocusLoss = it }
        PrefNumber(tr("pref_lock_on_focus_loss_delay"), Prefs.lockOnFocusLossDelay, 0..3_600) { Prefs.lockOnFocusLossDelay = it }
        PrefNumber(tr("pref_clipboard_clear"), Prefs.clipboardClearSeconds, 0..3_600) { Prefs.clipboardClearSeconds = it }
        PrefSwitchState(Icons.Filled.ScreenLockPortrait, tr("pref_require_password_restart"), Prefs.requirePasswordAfterRestart) { Prefs.requirePasswordAfterRestart = it }
        PrefSwitchState(Icons.Filled.VisibilityOff, tr("pref_screen_capture"), ScreenCaptureProtectionState.enabled) { ScreenCaptureProtectionState.set(it) }
        SectionFooter(tr("pref_screen_capture_where"))

        Section(tr("settings_saving"))
        PrefSwitchState(Icons.Filled.Save, tr("pref_auto_save"), Prefs.autoSave) { Prefs.autoSave = it }
        PrefSwitchState(Icons.Filled.Backup, tr("pref_backup_before_saving"), Prefs.backupBeforeSaving) { Prefs.backupBeforeSaving = it }
        PrefNumber(tr("pref_max_backups"), Prefs.maxBackups, 1..100) { Prefs.maxBackups = it }

        Section(tr("settings_shortcuts"))
        ShortcutRows()

        Section(tr("settings_other"))
        PrefSwitchState(Icons.Filled.VisibilityOff, tr("pref_camouflage"), CamouflageState.active) { if (it) CamouflageState.enter() else CamouflageState.exit() }
        PrefSwitchState(Icons.Filled.Accessibility, tr("pref_accessibility"), Prefs.accessibilityEnhancements) { Prefs.accessibilityEnhancements = it }
    }
}

@Composable
private fun Section(title: String) =
    Text(title, Modifier.padding(start = 16.dp, top = 12.dp), style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary)

/** A [PrefSwitch] that shows its own change at once; [store] writes it to [Prefs]. */
@Composable
private fun PrefSwitchState(icon: androidx.compose.ui.graphics.vector.ImageVector, label: String, initial: Boolean, store: (Boolean) -> Unit) {
    var on by remember { mutableStateOf(initial) }
    PrefSwitch(icon, label, on) { on = it; store(it) }
}

/** A whole-number setting; values outside [range] or not numbers are not stored. */
@Composable
private fun PrefNumber(label: String, initial: Int, range: IntRange, store: (Int) -> Unit) {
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
            Text(if (current.isEmpty()) tr("language_system") else langEnglishName(current))
        }
        DropdownMenu(open, { open = false }) {
            DropdownMenuItem(text = { Text(tr("language_system")) }, onClick = { I18n.setLanguage(""); open = false })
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
    for (action in ShortcutAction.values()) Row(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(tr("kb_action_" + action.id), Modifier.weight(1f))
        if (capturing == action) {
            val handler = remember(action) { ShortcutCaptureKeyHandler({ capturing = null; rev++ }, action, error) }
            Text(
                error.value.ifEmpty { tr("kb_press") },
                Modifier.onPreviewKeyEvent(handler).focusRequester(focus).focusable().testTag("capture"),
                color = if (error.value.isEmpty()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error,
            )
            LaunchedEffect(action) { focus.focusSafely() }
        } else {
            Text(if (rev >= 0) shortcutLabel(action) else "", Modifier.testTag("chord:${action.id}"))
            OutlinedButton(onClick = { error.value = ""; capturing = action }, Modifier.padding(start = 8.dp).testTag("rebind:${action.id}")) {
                Text(tr("kb_change"))
            }
        }
    }
    OutlinedButton(onClick = { KeyboardShortcuts.resetAll(); rev++ }, Modifier.padding(horizontal = 16.dp)) { Text(tr("kb_reset")) }
}
