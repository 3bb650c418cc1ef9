package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Settings section for the open base [vault]: its recovery key, its duress password and
 * decoy base, its erase code, and erase after N wrong passwords in a row. Without an open base
 * it only says so.
 */
@Composable
fun RecoverySettingsSection(vault: Vault?) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            tr("settings_recovery"), Modifier.padding(start = 16.dp, top = 12.dp),
            style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary,
        )
        if (vault == null) {
            SectionFooter(tr("recovery_needs_base"))
        } else {
            RecoveryKeyRows(vault)
            DuressRows(vault)
            EraseCodeRows(vault)
            EraseAfterRows(vault)
        }
    }
}

@Composable
private fun SubTitle(key: String) =
    Text(tr(key), Modifier.padding(start = 16.dp, top = 8.dp), style = MaterialTheme.typography.titleSmall)

/** A result line under a row of buttons: [error] in the error colour, else [note]. */
@Composable
private fun Outcome(note: String?, error: String?, tag: String) {
    error?.let {
        Text(it, Modifier.padding(horizontal = 16.dp).testTag("$tag-error"), color = MaterialTheme.colorScheme.error)
    }
        ?: note?.let { Text(it, Modifier.padding(horizontal = 16.dp).testTag("$tag-note")) }
}

private val rowPadding = Modifier.padding(horizontal = 16.dp)

/** Create (or replace) the recovery key: shown once, in groups of eight characters. */
@Composable
private fun RecoveryKeyRows(vault: Vault) {
    val path = vault.file.absolutePath
    val busy = remember(vault) { mutableStateOf(false) }
    val hex = remember(vault) { mutableStateOf("") }
    val rev = remember(vault) { mutableStateOf(0) }
    var exists by remember(vault) { mutableStateOf(false) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(vault, rev.value) { exists = withContext(Dispatchers.IO) { RecoveryStore.has(path) } }

    SubTitle("recovery_key")
    SectionFooter(tr("recovery_key_intro"))
    if (exists) Text(tr("recovery_key_exists"), rowPadding.testTag("recovery-exists"))
    Row(rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(onClick = {
            busy.value = true
            error = null
            hex.value = ""
            val before = rev.value
            scope.launch {
                settingsRecoveryHex(vault.credentials, path, busy, hex, rev)
                if (rev.value == before) error = tr("recovery_key_failed")
            }
        }, enabled = !busy.value, modifier = Modifier.testTag("recovery-create")) { Text(tr("recovery_key_create")) }
        if (exists) OutlinedButton(onClick = {
            hex.value = ""
            scope.launch { withContext(Dispatchers.IO) { RecoveryStore.remove(path) }; rev.value++ }
        }, enabled = !busy.value, modifier = Modifier.testTag("recovery-remove")) { Text(tr("remove")) }
    }
    if (hex.value.isNotEmpty()) {
        Text(tr("recovery_key_shown"), rowPadding, style = MaterialTheme.typography.titleSmall)
        SelectionContainer {
            Text(
                hex.value.chunked(8).joinToString(" "), rowPadding.testTag("recovery-hex"),
                style = TextStyle(fontFamily = FontFamily.Monospace),
            )
        }
    }
    Outcome(null, error, "recovery")
}

/** Set the duress password and its decoy: an anonymized copy of this base, or another base. */
@Composable
private fun DuressRows(vault: Vault) {
    val path = vault.file.absolutePath
    var password by remember(vault) { mutableStateOf("") }
    var repeat by remember(vault) { mutableStateOf("") }
    var useExisting by remember(vault) { mutableStateOf(false) }
    var otherPath by remember(vault) { mutableStateOf("") }
    var otherPassword by remember(vault) { mutableStateOf("") }
    var isSet by remember(vault) { mutableStateOf(false) }
    var rev by remember(vault) { mutableStateOf(0) }
    var note by remember(vault) { mutableStateOf<String?>(null) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    var busy by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(vault, rev) { isSet = withContext(Dispatchers.IO) { DuressStore.has(path) } }

    fun save() {
        if (password != repeat) { error = tr("passwords_differ"); return }
        val pw = password
        val other = otherPath.takeIf { useExisting && it.isNotBlank() }?.let { File(it).absoluteFile }
        val otherPw = otherPassword
        val existing = useExisting
        busy = true
        error = null
        note = null
        scope.launch {
            error = withContext(Dispatchers.IO) {
                val real = readRealBytes(vault)
                when {
                    real == null -> tr("duress_decoy_failed")
                    isRealDuress(real, pw, mutableStateOf(vault.credentials.keyFileData)) -> tr("duress_opens_real")
                    DuressStore.hasErase(path) && DuressStore.matchesErase(path, pw) -> tr("duress_is_erase")
                    existing && other == vault.file.absoluteFile -> tr("duress_same_base")
                    else -> when (val rec = buildDuressRecord(existing, other, otherPw, vault, pw)) {
                        null -> tr("duress_decoy_failed")
                        else -> if (duressOk(vault, pw, rec)) null else tr("duress_save_failed")
                    }
                }
            }
            if (error == null) {
                password = ""; repeat = ""; otherPassword = ""
                note = tr("duress_saved")
                rev++
            }
            busy = false
        }
    }

    SubTitle("duress_title")
    SectionFooter(tr("duress_intro"))
    if (isSet) Text(tr("duress_is_set"), rowPadding.testTag("duress-set"))
    for ((value, label, tag) in listOf(
        Triple(password, "duress_password", "duress-password"),
        Triple(repeat, "duress_repeat", "duress-repeat"),
    )) OutlinedTextField(
        value, { if (tag == "duress-password") password = it else repeat = it; error = null },
        rowPadding.fillMaxWidth().testTag(tag),
        label = { Text(tr(label)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
    Row(rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(
            !useExisting, { useExisting = false }, { Text(tr("duress_decoy_copy")) },
            Modifier.testTag("duress-decoy-copy"),
        )
        FilterChip(
            useExisting, { useExisting = true }, { Text(tr("duress_decoy_other")) },
            Modifier.testTag("duress-decoy-other"),
        )
    }
    if (useExisting) {
        FilePathRow(
            otherPath, { otherPath = it; error = null }, tr("database_file"), "duress-other-path",
            tr("duress_decoy_other"), { otherPath = it }, rowPadding,
        )
        OutlinedTextField(
            otherPassword, { otherPassword = it; error = null },
            rowPadding.fillMaxWidth().testTag("duress-other-password"),
            label = { Text(tr("duress_decoy_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
    }
    Row(rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { save() }, enabled = !busy && password.isNotEmpty() && (!useExisting || otherPath.isNotBlank()),
            modifier = Modifier.testTag("duress-save"),
        ) { Text(tr("duress_save")) }
        if (isSet) OutlinedButton(onClick = {
            note = null
            scope.launch { withContext(Dispatchers.IO) { DuressStore.remove(path) }; rev++ }
        }, enabled = !busy, modifier = Modifier.testTag("duress-remove")) { Text(tr("remove")) }
    }
    Outcome(note, error, "duress")
}

/** Set the erase code: typed at the open screen, it erases the base. */
@Composable
private fun EraseCodeRows(vault: Vault) {
    val path = vault.file.absolutePath
    val code = remember(vault) { mutableStateOf("") }
    val rev = remember(vault) { mutableStateOf(0) }
    var isSet by remember(vault) { mutableStateOf(false) }
    var note by remember(vault) { mutableStateOf<String?>(null) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    var busy by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(vault, rev.value) { isSet = withContext(Dispatchers.IO) { DuressStore.hasErase(path) } }

    fun save() {
        val c = code.value
        val before = rev.value
        busy = true
        error = null
        note = null
        scope.launch {
            // A code that opens the base, or opens its decoy, would never reach the erase.
            val taken = withContext(Dispatchers.IO) {
                val real = readRealBytes(vault)
                real == null ||
                    isRealDuress(real, c, mutableStateOf(vault.credentials.keyFileData)) ||
                    DuressStore.load(path, c) != null
            }
            if (taken) {
                error = tr("erase_code_taken")
            } else {
                saveDuressCode(path, c, code, rev)
                if (rev.value == before) error = tr("erase_code_save_failed") else note = tr("erase_code_saved")
            }
            busy = false
        }
    }

    SubTitle("erase_code_title")
    SectionFooter(tr("erase_code_intro"))
    if (isSet) Text(tr("erase_code_is_set"), rowPadding.testTag("erase-code-set"))
    OutlinedTextField(
        code.value, { code.value = it; error = null }, rowPadding.fillMaxWidth().testTag("erase-code"),
        label = { Text(tr("erase_code")) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
    )
    Row(rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button(
            onClick = { save() }, enabled = !busy && code.value.isNotEmpty(),
            modifier = Modifier.testTag("erase-code-save"),
        ) {
            Text(tr("erase_code_save"))
        }
        if (isSet) OutlinedButton(onClick = {
            note = null
            scope.launch { withContext(Dispatchers.IO) { DuressStore.removeErase(path) }; rev.value++ }
        }, enabled = !busy, modifier = Modifier.testTag("erase-code-remove")) { Text(tr("remove")) }
    }
    Outcome(note, error, "erase-code")
}

/** Erase after N wrong passwords in a row; 0 turns it off. */
@Composable
private fun EraseAfterRows(vault: Vault) {
    val path = vault.file.absolutePath
    var text by remember(vault) { mutableStateOf("") }
    var note by remember(vault) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(vault) { text = withContext(Dispatchers.IO) { EraseSettings.threshold(path) }.toString() }
    val n = text.toIntOrNull()?.takeIf { it in 0..999 }

    Row(rowPadding.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(tr("erase_after"), Modifier.weight(1f))
        OutlinedTextField(
            text, { t -> text = t.filter { it.isDigit() }.take(3); note = null },
            Modifier.width(100.dp).testTag("erase-after"), singleLine = true, isError = n == null,
        )
        OutlinedButton(onClick = {
            val v = n ?: return@OutlinedButton
            scope.launch {
                withContext(Dispatchers.IO) { EraseSettings.setThreshold(path, v) }
                note = tr("erase_after_saved")
            }
        }, enabled = n != null, modifier = Modifier.padding(start = 8.dp).testTag("erase-after-apply")) {
            Text(tr("apply"))
        }
    }
    Outcome(note, null, "erase-after")
}
