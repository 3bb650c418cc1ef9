package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.RecoveryVault
import com.talvotro.kipass.kdbx.ShamirFormat
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val shamirMono = TextStyle(fontFamily = FontFamily.Monospace)

/** The visible name of a sharing dialect. */
private fun shamirFormatName(f: ShamirFormat): String = tr("shamir_format_" + f.wireName)

/** The failure of a split, combine or export, as shown under the buttons. */
private fun shamirFailure(e: Throwable): String = trf("shamir_error", e.message ?: e.javaClass.simpleName)

/** [bytes] as text when they are UTF-8 without control characters (line breaks and tabs aside), else null. */
private fun shamirPrintable(bytes: ByteArray): String? {
    val text = runCatching {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull() ?: return null
    return text.takeIf { t -> t.none { it.isISOControl() && it != '\n' && it != '\t' } }
}

private fun shamirHex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it.toInt() and 0xFF) }

/** One chip per [ShamirFormat]; [enabled] false greys them out. */
@Composable
private fun ShamirFormatChips(selected: ShamirFormat, enabled: Boolean = true, onSelect: (ShamirFormat) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (f in ShamirFormat.ALL) FilterChip(
            selected = f == selected,
            onClick = { onSelect(f) },
            label = { Text(shamirFormatName(f)) },
            enabled = enabled,
            modifier = Modifier.testTag("format:${f.wireName}"),
        )
    }
}

/** The k and n fields: digits only, three at most. */
@Composable
private fun ShamirQuorumFields(k: String, n: String, enabled: Boolean, onK: (String) -> Unit, onN: (String) -> Unit) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            k, { t -> onK(t.filter { it.isDigit() }.take(3)) }, Modifier.width(130.dp).testTag("threshold"),
            label = { Text(tr("shamir_threshold")) }, singleLine = true, enabled = enabled, isError = k.toIntOrNull() == null,
        )
        OutlinedTextField(
            n, { t -> onN(t.filter { it.isDigit() }.take(3)) }, Modifier.width(130.dp).testTag("count"),
            label = { Text(tr("shamir_count")) }, singleLine = true, enabled = enabled, isError = n.toIntOrNull() == null,
        )
    }
}

/**
 * The Shamir workshop: split a text secret into n shares of the chosen format, any k of which
 * rebuild it, or paste shares (one per line) and get the secret back, or the reason it failed.
 * The shares field takes both the split's output and pasted shares.
 */
@Composable
internal fun ShamirScreen() {
    var format by remember { mutableStateOf(ShamirFormat.SSSS) }
    var secret by remember { mutableStateOf("") }
    var k by remember { mutableStateOf("2") }
    var n by remember { mutableStateOf("3") }
    var shares by remember { mutableStateOf("") }
    var recovered by remember { mutableStateOf<String?>(null) }
    var recoveredIsHex by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun split() {
        val kv = k.toIntOrNull()
        val nv = n.toIntOrNull()
        if (kv == null || nv == null) { error = tr("shamir_bad_numbers"); return }
        val f = format
        val bytes = secret.toByteArray(Charsets.UTF_8)
        busy = true
        error = null
        recovered = null
        scope.launch {
            // SLIP-39 runs PBKDF2 rounds, so the work stays off the UI thread.
            runCatching { withContext(Dispatchers.Default) { f.splitKey(bytes, kv, nv) } }
                .onSuccess { shares = it.joinToString("\n") }
                .onFailure { error = shamirFailure(it) }
            bytes.fill(0)
            busy = false
        }
    }

    fun combine() {
        val parts = shares.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val f = format
        busy = true
        error = null
        recovered = null
        scope.launch {
            runCatching { withContext(Dispatchers.Default) { f.combineKey(parts) } }
                .onSuccess { bytes ->
                    val text = shamirPrintable(bytes)
                    recoveredIsHex = text == null
                    recovered = text ?: shamirHex(bytes)
                }
                .onFailure { error = shamirFailure(it) }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("shamir_intro"))
        ShamirFormatChips(format) { format = it; error = null }
        if (format == ShamirFormat.SLIP39) Text(tr("shamir_slip39_hint"), style = MaterialTheme.typography.bodySmall)
        OutlinedTextField(
            secret, { secret = it; error = null }, Modifier.fillMaxWidth().testTag("secret"),
            label = { Text(tr("shamir_secret")) }, singleLine = true,
        )
        ShamirQuorumFields(k, n, true, { k = it }, { n = it })
        Button(onClick = { split() }, enabled = !busy && secret.isNotEmpty(), modifier = Modifier.testTag("split")) { Text(tr("shamir_split")) }
        OutlinedTextField(
            shares, { shares = it; error = null }, Modifier.fillMaxWidth().testTag("shares"),
            label = { Text(tr("shamir_shares")) }, minLines = 4, textStyle = shamirMono,
        )
        Text(tr("shamir_combine_hint"), style = MaterialTheme.typography.bodySmall)
        OutlinedButton(onClick = { combine() }, enabled = !busy && shares.isNotBlank(), modifier = Modifier.testTag("combine")) { Text(tr("shamir_combine")) }
        recovered?.let {
            Text(tr(if (recoveredIsHex) "shamir_recovered_hex" else "shamir_recovered"), style = MaterialTheme.typography.titleSmall)
            SelectionContainer { Text(it, Modifier.testTag("recovered"), style = shamirMono) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
    }
}

/**
 * Export a recovery copy of [vault]: a copy of the base locked only by a random key, split into
 * shares of the chosen format. The copy goes to a file picked here; the shares are shown once.
 * The first export (or one with a new key) stores the copy's settings in the base and saves it,
 * so later exports reuse the key and the shares already handed out keep opening the new copies.
 */
@Composable
internal fun RecoveryCopyScreen(vault: Vault) {
    var params by remember(vault) { mutableStateOf(RecoveryVault.copyParams(vault.db)) }
    var format by remember(vault) { mutableStateOf(params?.first ?: ShamirFormat.SSSS) }
    var k by remember(vault) { mutableStateOf((params?.second ?: 2).toString()) }
    var n by remember(vault) { mutableStateOf((params?.third ?: 3).toString()) }
    var forceNew by remember(vault) { mutableStateOf(false) }
    var result by remember(vault) { mutableStateOf<RecoveryVault.CopyResult?>(null) }
    var written by remember(vault) { mutableStateOf<File?>(null) }
    var notSaved by remember(vault) { mutableStateOf(false) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    var busy by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // With stored settings and no new key, the stored format, k and n apply whatever is typed.
    val reuse = params != null && !forceNew

    fun export() {
        val kv = k.toIntOrNull()
        val nv = n.toIntOrNull()
        if (kv == null || nv == null) { error = tr("shamir_bad_numbers"); return }
        val target = chooseSaveFile(tr("recovery_copy_title"), vault.file.nameWithoutExtension + "-recovery.kdbx") ?: return
        val f = format
        val fresh = forceNew
        busy = true
        error = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val r = exportRecoveryResult(vault, f, kv, nv, fresh)
                    target.writeBytes(r.copyData)
                    restrictToOwner(target)
                    AuditLog.record(AuditLog.EXPORTED, vault.auditName, method = tr("recovery_copy_title"))
                    // A new key's settings must reach the base, or the next export splits yet
                    // another key and the shares just handed out stop matching.
                    var saved = true
                    r.configToPersist?.let { cfg ->
                        vault.db.setMetaCustomData(RecoveryVault.META_COPY_KEY, cfg)
                        saved = !vault.readOnly && vault.saveResult().isSuccess
                        if (!saved) vault.savedDirty = true
                    }
                    r to saved
                }
            }.onSuccess { (r, saved) ->
                result = r
                written = target
                notSaved = !saved
                forceNew = false
                params = RecoveryVault.copyParams(vault.db)
            }.onFailure { error = shamirFailure(it) }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("recovery_copy_intro"))
        params?.let { (pf, pk, pn) ->
            Text(trf("recovery_copy_existing", shamirFormatName(pf), pk, pn), Modifier.testTag("existing"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(forceNew, { forceNew = it }, Modifier.testTag("force-new"))
                Text(tr("recovery_copy_force_new"))
            }
        }
        ShamirFormatChips(format, enabled = !reuse) { format = it; error = null }
        if (format == ShamirFormat.SLIP39 && !reuse) Text(tr("shamir_slip39_hint"), style = MaterialTheme.typography.bodySmall)
        ShamirQuorumFields(k, n, !reuse, { k = it }, { n = it })
        Button(onClick = { export() }, enabled = !busy, modifier = Modifier.testTag("export")) { Text(tr("recovery_copy_export")) }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        result?.let { r ->
            written?.let { Text(trf("recovery_copy_written", it.path), Modifier.testTag("copy-path")) }
            val (_, rk, rn) = params ?: Triple(r.format, k.toIntOrNull() ?: 0, n.toIntOrNull() ?: 0)
            val parts = r.parts
            if (parts != null) {
                Text(trf("recovery_copy_shares", shamirFormatName(r.format), rk, rn), style = MaterialTheme.typography.titleSmall)
                SelectionContainer {
                    Column(Modifier.testTag("shares"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        parts.forEachIndexed { i, p -> Text("${i + 1}.  $p", style = shamirMono) }
                    }
                }
            } else {
                Text(tr("recovery_copy_reused"))
            }
            Text(trf("recovery_copy_how", rk), style = MaterialTheme.typography.bodySmall)
            if (notSaved) Text(tr("recovery_copy_not_saved"), color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("not-saved"))
        }
    }
}
