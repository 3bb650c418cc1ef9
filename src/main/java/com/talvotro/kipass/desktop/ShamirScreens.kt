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
import com.talvotro.kipass.kdbx.RecoveryShares
import com.talvotro.kipass.kdbx.RecoveryVault
import com.talvotro.kipass.kdbx.ShamirFormat
import com.talvotro.kipass.kdbx.Slip39
import com.talvotro.kipass.kdbx.SsssSharing
import java.io.File
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private val shamirMono = TextStyle(fontFamily = FontFamily.Monospace)

/** The visible name of a sharing dialect. */
private fun shamirFormatName(f: ShamirFormat): String = tr("shamir_format_" + f.wireName)

/** The failure of a split, combine or export, as shown under the buttons; a sharing error's kind in words. */
private fun shamirFailure(e: Throwable): String {
    // Only sharing errors carry a kind. Any other throwable falls back to its message, then to its
    // class name.
    val kind = (e as? Slip39.Slip39Exception)?.kind?.name ?: (e as? SsssSharing.SsssException)?.kind?.name
    // The kind's enum name, lowercased, picks the translation key.
    val text = kind?.let { tr("shamir_error_" + it.lowercase()) }
    return trf("shamir_error", text ?: e.message ?: e.javaClass.simpleName)
}

/** [bytes] as text when they are UTF-8 without control characters (line breaks and tabs aside), else null. */
private fun shamirPrintable(bytes: ByteArray): String? {
    // The decoder reports malformed or unmappable input instead of replacing it, so bytes that
    // aren't valid UTF-8 give null rather than text with replacement characters.
    val text = runCatching {
        Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes)).toString()
    }.getOrNull() ?: return null
    // '\r' is an ISO control character, so a secret with CRLF line ends is shown as hex, not text.
    return text.takeIf { t -> t.none { it.isISOControl() && it != '\n' && it != '\t' } }
}

/**
 * Masking with 0xFF turns the signed byte into 0..255, e.g. byte -1 gives 255 and "ff", not
 * "ffffffff".
 */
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
            label = { Text(tr("shamir_threshold")) }, singleLine = true, enabled = enabled,
            isError = k.toIntOrNull() == null,
        )
        OutlinedTextField(
            n, { t -> onN(t.filter { it.isDigit() }.take(3)) }, Modifier.width(130.dp).testTag("count"),
            label = { Text(tr("shamir_count")) }, singleLine = true, enabled = enabled,
            isError = n.toIntOrNull() == null,
        )
    }
}

/** A name field per share, [count] of them: who holds share i. */
@Composable
private fun RecipientFields(count: Int, names: List<String>, onChange: (List<String>) -> Unit) {
    for (i in 0 until count) OutlinedTextField(
        names.getOrElse(i) { "" },
        { t -> onChange(List(maxOf(count, names.size)) { j -> if (j == i) t else names.getOrElse(j) { "" } }) },
        Modifier.fillMaxWidth().testTag("recipient:$i"),
        label = { Text(trf("recovery_recipient", i + 1)) }, singleLine = true,
    )
}

/** The [parts] just made, each with its holder from [names], shown once, and [onPrint] to print them. */
@Composable
private fun ShownParts(parts: List<String>, names: List<String>, onPrint: () -> Unit) {
    SelectionContainer {
        Column(Modifier.testTag("shares"), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            parts.forEachIndexed { i, p ->
                val holder = names.getOrElse(i) { "" }
                // Shares are numbered from 1. The holder's name is left out when blank.
                Text(if (holder.isBlank()) "${i + 1}.  $p" else "${i + 1}.  $holder:  $p", style = shamirMono)
            }
        }
    }
    OutlinedButton(onClick = onPrint, modifier = Modifier.testTag("print-shares")) { Text(tr("recovery_print")) }
}

/**
 * The printable QR sheets ([PrintUtil.sharesHtml]) of [parts] of [vault]'s recovery key, any [k] of
 * them in [format], each naming its holder from [names]; [howto] says how they open the base.
 */
internal fun recoverySheetsHtml(
    vault: Vault,
    format: ShamirFormat,
    k: Int,
    parts: List<String>,
    names: List<String>,
    howto: String,
): String = PrintUtil.sharesHtml(
    trf("recovery_sheet_title", vault.auditName),
    trf("recovery_sheet_intro", k, parts.size),
    howto,
    tr("recovery_sheet_warning"),
    trf("recovery_sheet_format", shamirFormatName(format)),
    tr("recovery_sheet_cut"),
    tr("recovery_sheet_part"),
    tr("recovery_sheet_for"),
    parts.mapIndexed { i, p -> Triple(i + 1, names.getOrElse(i) { "" }, p) },
)

/** Saves [vault] after a change to its recovery settings; when it can't, the base stays marked unsaved. */
private suspend fun saveRecoverySettings(vault: Vault): Boolean {
    // A read-only base is never saved.
    val saved = !vault.readOnly && vault.saveResult().isSuccess
    // On a failed or skipped save the base stays dirty, so its changes are still offered for
    // saving later.
    if (!saved) vault.savedDirty = true
    return saved
}

/**
 * Makes recovery shares of [vault]'s password and key file, any [k] of [n] in [format]: the share
 * bundle goes to [target] and the holders' [names] are kept in the base.
 */
internal suspend fun makeRecoveryShares(
    vault: Vault,
    format: ShamirFormat,
    k: Int,
    n: Int,
    names: List<String>,
    target: File,
): RecoveryShares.Created {
    val made = RecoveryVault.createShares(vault.credentials, k, n, format)
    // The bundle is written to disk before the holder names go into the base. If the write throws,
    // the base is left as it was.
    target.writeBytes(made.bundle)
    // The file is written first, then limited to its owner.
    restrictToOwner(target)
    RecoveryVault.setShareRecipients(vault.db, names)
    saveRecoverySettings(vault)
    return made
}

/**
 * Writes a recovery copy of [vault] to [target] ([exportRecoveryResult]) and keeps its new key
 * settings and the holders' [names] in the base, saved at once; with whether that save worked.
 */
internal suspend fun exportRecoveryCopy(
    vault: Vault,
    format: ShamirFormat,
    k: Int,
    n: Int,
    forceNew: Boolean,
    names: List<String>,
    target: File,
): Pair<RecoveryVault.CopyResult, Boolean> {
    val r = exportRecoveryResult(vault, format, k, n, forceNew)
    target.writeBytes(r.copyData)
    restrictToOwner(target)
    // Recorded once the copy is on disk, before the key settings are stored.
    AuditLog.record(AuditLog.EXPORTED, vault.auditName, method = tr("recovery_copy_title"))
    // A new key's settings must reach the base, or the next export splits yet
    // another key and the shares just handed out stop matching.
    r.configToPersist?.let { cfg -> vault.db.setMetaCustomData(RecoveryVault.META_COPY_KEY, cfg) }
    // setCopyRecipients runs only when the names differ from those stored, thanks to the
    // short-circuit; renamed is true only when it ran and reported a change.
    val renamed = RecoveryVault.copyRecipients(vault.db) != names && RecoveryVault.setCopyRecipients(vault.db, names)
    // Saves only when something changed: a new key's settings or new holder names. With neither,
    // nothing is written and the export counts as saved.
    return r to ((r.configToPersist == null && !renamed) || saveRecoverySettings(vault))
}

/**
 * Revokes [vault]'s recovery copy: its key settings leave the base, which is saved, so the next
 * export splits a new key. Copies made before still open with their shares.
 */
internal suspend fun revokeRecoveryCopy(vault: Vault): Boolean {
    RecoveryVault.revoke(vault.db)
    return saveRecoverySettings(vault)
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
        // The format is read once here, so picking another chip while the split runs doesn't
        // change what it uses.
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
            // Runs after success and failure alike, since runCatching keeps any exception from
            // skipping it. It clears the UTF-8 copy, not the secret string in state.
            bytes.fill(0)
            busy = false
        }
    }

    fun combine() {
        // Lines are trimmed and blank ones dropped, so stray spaces and empty lines between pasted
        // shares don't count as shares.
        val parts = shares.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val f = format
        busy = true
        error = null
        recovered = null
        scope.launch {
            runCatching { withContext(Dispatchers.Default) { f.combineKey(parts) } }
                .onSuccess { bytes ->
                    val text = shamirPrintable(bytes)
                    // The flag is set together with the value, so the heading and the text shown
                    // always agree.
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
        // Splitting an empty secret is not offered.
        Button(onClick = { split() }, enabled = !busy && secret.isNotEmpty(), modifier = Modifier.testTag("split")) {
            Text(tr("shamir_split"))
        }
        OutlinedTextField(
            shares, { shares = it; error = null }, Modifier.fillMaxWidth().testTag("shares"),
            label = { Text(tr("shamir_shares")) }, minLines = 4, textStyle = shamirMono,
        )
        Text(tr("shamir_combine_hint"), style = MaterialTheme.typography.bodySmall)
        // Combining needs at least one non-blank line.
        OutlinedButton(
            onClick = { combine() }, enabled = !busy && shares.isNotBlank(), modifier = Modifier.testTag("combine"),
        ) { Text(tr("shamir_combine")) }
        recovered?.let {
            Text(
                tr(if (recoveredIsHex) "shamir_recovered_hex" else "shamir_recovered"),
                style = MaterialTheme.typography.titleSmall,
            )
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
 * The holders' names are kept with those settings, the shares print as QR sheets, and the copy can
 * be revoked. Below it, [RecoverySharesScreen].
 */
@Composable
internal fun RecoveryCopyScreen(vault: Vault) {
    // Keyed on vault, so every field resets when another base is shown.
    var params by remember(vault) { mutableStateOf(RecoveryVault.copyParams(vault.db)) }
    // The stored format, k and n seed the fields. Without stored settings the defaults are SSSS, 2
    // and 3.
    var format by remember(vault) { mutableStateOf(params?.first ?: ShamirFormat.SSSS) }
    var k by remember(vault) { mutableStateOf((params?.second ?: 2).toString()) }
    var n by remember(vault) { mutableStateOf((params?.third ?: 3).toString()) }
    var forceNew by remember(vault) { mutableStateOf(false) }
    var result by remember(vault) { mutableStateOf<RecoveryVault.CopyResult?>(null) }
    var written by remember(vault) { mutableStateOf<File?>(null) }
    var notSaved by remember(vault) { mutableStateOf(false) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    var busy by remember(vault) { mutableStateOf(false) }
    var names by remember(vault) { mutableStateOf(RecoveryVault.copyRecipients(vault.db)) }
    var revoked by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // With stored settings and no new key, the stored format, k and n apply whatever is typed.
    val reuse = params != null && !forceNew

    fun export() {
        val kv = k.toIntOrNull()
        val nv = n.toIntOrNull()
        if (kv == null || nv == null) { error = tr("shamir_bad_numbers"); return }
        // Cancelling the file chooser does nothing and leaves any earlier error in place.
        val target = chooseSaveFile(tr("recovery_copy_title"), vault.file.nameWithoutExtension + "-recovery.kdbx")
            ?: return
        val f = format
        val fresh = forceNew
        // With reuse, the holder list has the stored n entries whatever n is typed. Otherwise it
        // has nv entries. Missing names become "" and names past the count are dropped, e.g. 5
        // typed names and n = 3 keep the first three.
        val holders = List(params?.takeIf { reuse }?.third ?: nv) { names.getOrElse(it) { "" } }
        busy = true
        error = null
        scope.launch {
            runCatching {
                withContext(Dispatchers.IO) { exportRecoveryCopy(vault, f, kv, nv, fresh, holders, target) }
            }.onSuccess { (r, saved) ->
                result = r
                written = target
                notSaved = !saved
                // After a successful export the new key is stored, so the screen returns to reuse
                // mode with the freshly read settings.
                forceNew = false
                params = RecoveryVault.copyParams(vault.db)
                revoked = false
            }.onFailure { error = shamirFailure(it) }
            busy = false
        }
    }

    fun revoke() {
        busy = true
        error = null
        scope.launch {
            // The base is saved off the UI thread. A failed save sets notSaved.
            notSaved = !withContext(Dispatchers.IO) { revokeRecoveryCopy(vault) }
            // Clearing params unlocks the format and quorum fields for the next export, which
            // splits a new key.
            params = null
            result = null
            written = null
            names = emptyList()
            revoked = true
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
        if (format == ShamirFormat.SLIP39 && !reuse) {
            Text(tr("shamir_slip39_hint"), style = MaterialTheme.typography.bodySmall)
        }
        ShamirQuorumFields(k, n, !reuse, { k = it }, { n = it })
        // In reuse mode there is one name field per stored share; otherwise one per typed n, or
        // none while n doesn't parse.
        RecipientFields(params?.takeIf { reuse }?.third ?: n.toIntOrNull() ?: 0, names) { names = it }
        Button(onClick = { export() }, enabled = !busy, modifier = Modifier.testTag("export")) {
            Text(tr("recovery_copy_export"))
        }
        if (params != null) {
            OutlinedButton(onClick = { revoke() }, enabled = !busy, modifier = Modifier.testTag("revoke")) {
                Text(tr("recovery_copy_revoke"))
            }
        }
        if (revoked) Text(tr("recovery_copy_revoked"), Modifier.testTag("revoked"))
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        result?.let { r ->
            written?.let { Text(trf("recovery_copy_written", it.path), Modifier.testTag("copy-path")) }
            // After an export params holds the stored format, k and n, so the figures shown match
            // the key actually split. The typed k and n are used only when nothing is stored, and
            // an unparsable field shows as 0.
            val (_, rk, rn) = params ?: Triple(r.format, k.toIntOrNull() ?: 0, n.toIntOrNull() ?: 0)
            val parts = r.parts
            // A null parts means the stored key was reused: no new shares exist, so none are shown
            // or printed.
            if (parts != null) {
                Text(
                    trf("recovery_copy_shares", shamirFormatName(r.format), rk, rn),
                    style = MaterialTheme.typography.titleSmall,
                )
                ShownParts(parts, names) {
                    // The sheets use the same k and format as the text shown above them.
                    val html = recoverySheetsHtml(vault, r.format, rk, parts, names, trf("recovery_copy_how", rk))
                    PrintUtil.printHtml(tr("recovery_copy_title"), html) {
                        AuditLog.record(AuditLog.PRINTED, vault.auditName)
                    }
                }
            } else {
                Text(tr("recovery_copy_reused"))
            }
            Text(trf("recovery_copy_how", rk), style = MaterialTheme.typography.bodySmall)
            if (notSaved) {
                Text(
                    tr("recovery_copy_not_saved"), color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.testTag("not-saved"),
                )
            }
        }
        RecoverySharesScreen(vault)
    }
}

/**
 * Makes recovery shares of [vault]'s password and key file: with the share bundle, saved to a file
 * picked here, any k of the n shares open the base on the open screen ("Unlock with recovery
 * shares"). The holders' names are kept in the base; the shares are shown once and print as QR
 * sheets.
 */
@Composable
internal fun RecoverySharesScreen(vault: Vault) {
    var format by remember(vault) { mutableStateOf(ShamirFormat.SSSS) }
    var k by remember(vault) { mutableStateOf("2") }
    var n by remember(vault) { mutableStateOf("3") }
    var names by remember(vault) { mutableStateOf(RecoveryVault.shareRecipients(vault.db, 0)) }
    // The k used is kept with the result, so editing the field afterwards doesn't change the
    // figures shown or printed.
    var made by remember(vault) { mutableStateOf<Pair<RecoveryShares.Created, Int>?>(null) }
    var written by remember(vault) { mutableStateOf<File?>(null) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    var busy by remember(vault) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    fun make() {
        val kv = k.toIntOrNull()
        val nv = n.toIntOrNull()
        if (kv == null || nv == null) { error = tr("shamir_bad_numbers"); return }
        val name = vault.file.nameWithoutExtension + "-shares.kirec"
        val target = chooseSaveFile(tr("recovery_shares_title"), name) ?: return
        val f = format
        // Exactly nv holder names go to the base, padded with "" or cut to length.
        val holders = List(nv) { names.getOrElse(it) { "" } }
        busy = true
        error = null
        scope.launch {
            runCatching { withContext(Dispatchers.IO) { makeRecoveryShares(vault, f, kv, nv, holders, target) } }
                .onSuccess { made = it to kv; written = target }
                .onFailure { error = shamirFailure(it) }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("recovery_shares_title"), style = MaterialTheme.typography.titleMedium)
        Text(tr("recovery_shares_intro"))
        ShamirFormatChips(format) { format = it; error = null }
        if (format == ShamirFormat.SLIP39) Text(tr("shamir_slip39_hint"), style = MaterialTheme.typography.bodySmall)
        ShamirQuorumFields(k, n, true, { k = it }, { n = it })
        RecipientFields(n.toIntOrNull() ?: 0, names) { names = it }
        Button(onClick = { make() }, enabled = !busy, modifier = Modifier.testTag("make-shares")) {
            Text(tr("recovery_shares_make"))
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("shares-error")) }
        made?.let { (c, mk) ->
            written?.let { Text(trf("recovery_shares_written", it.path), Modifier.testTag("bundle-path")) }
            // The format is read back from the bundle just written.
            val madeFormat = RecoveryShares.formatOfBundle(c.bundle)
            Text(
                trf("recovery_copy_shares", shamirFormatName(madeFormat), mk, c.parts.size),
                style = MaterialTheme.typography.titleSmall,
            )
            ShownParts(c.parts, names) {
                val html = recoverySheetsHtml(vault, madeFormat, mk, c.parts, names, trf("recovery_shares_how", mk))
                PrintUtil.printHtml(tr("recovery_shares_title"), html) {
                    AuditLog.record(AuditLog.PRINTED, vault.auditName)
                }
            }
            Text(trf("recovery_shares_how", mk), style = MaterialTheme.typography.bodySmall)
        }
    }
}
