package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.ShamirFormat
import java.io.File
import java.io.RandomAccessFile
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The open screen's unlock, with the base's duress and erase guards. The typed password first
 * tries the base itself. When the base was read and refused it: the erase code erases the base
 * ([eraseBase]), a duress password opens its decoy as a Vault with isDecoy, and any other wrong
 * password counts toward the erase-after-N-failures threshold, when one is set. An erase comes
 * back as the same failure the wrong password gave, so on screen it looks like one. [unlock], when
 * given, opens the base in place of [VaultSessions.unlock] (the key factors' unlock passes its own).
 */
suspend fun guardedUnlock(
    file: File,
    password: CharArray,
    keyFile: File?,
    unlock: (suspend () -> Result<Vault>)? = null,
): Result<Vault> {
    // The failure count and the threshold are kept per absolute path.
    val path = file.absolutePath
    // Taken before the unlock: a successful one keeps [password] itself in the base's credentials.
    val secret = String(password)
    // The unlock runs in the caller's context; the guard checks after it run on IO.
    val result = unlock?.invoke() ?: VaultSessions.unlock(file, password, keyFile)
    return withContext(Dispatchers.IO) {
        if (result.isSuccess) {
            // Only a set threshold has a count to reset.
            if (EraseSettings.threshold(path) > 0) EraseSettings.resetFailures(path)
            return@withContext result
        }
        // A missing base or key file is no unlock attempt: nothing is checked or counted.
        if (!file.isFile || (keyFile != null && !keyFile.isFile)) return@withContext result
        // The erase code is checked before the duress passwords, so a secret that is both erases
        // the base.
        if (isEraseMatch(secret, file)) {
            eraseBase(file)
            return@withContext result
        }
        // The decoy is shown under the real base's name. A duress opening neither counts as a
        // failure nor resets the count.
        findDecoyTriple(secret, file)?.let { (decoyFile, db, creds) ->
            return@withContext Result.success(
                VaultSessions.unlockWith(decoyFile, db, creds, isDecoy = true, shownAs = file.nameWithoutExtension),
            )
        }
        val limit = EraseSettings.threshold(path)
        // The count is the new one after this failure: with a limit of 3, the third wrong password
        // in a row erases. The caller still gets only the failure.
        if (limit > 0 && EraseSettings.bumpFailures(path) >= limit) eraseBase(file)
        result
    }
}

/**
 * Erases the base [file]: an open session of it is locked, its bytes are overwritten with random
 * ones and the file is deleted. The recovery key stored for it (which holds its master password)
 * and its failure count go too; the duress record stays, so the duress password still opens the
 * decoy. Other copies (backups, exports, remote copies) are not touched.
 */
internal fun eraseBase(file: File) {
    val f = file.absoluteFile
    // Decoy sessions that share the path stay open; only the real base is locked before its bytes
    // go.
    VaultSessions.vaults.filter { it.file == f && !it.isDecoy }.forEach { VaultSessions.lock(it.id) }
    // A failed overwrite is ignored, so the file is still deleted and its records still removed.
    runCatching {
        RandomAccessFile(f, "rw").use { raf ->
            val random = SecureRandom()
            // Overwritten in 64 KiB blocks: 150000 bytes take two full blocks and then 18928.
            val buf = ByteArray(64 * 1024)
            var left = raf.length()
            while (left > 0) {
                // n is never more than the buffer, so it always fits in an Int.
                val n = minOf(left, buf.size.toLong()).toInt()
                random.nextBytes(buf)
                raf.write(buf, 0, n)
                left -= n
            }
            // Forces the random bytes to disk before the file is deleted.
            raf.fd.sync()
        }
    }
    f.delete()
    // The records are keyed by the absolute path, as guardedUnlock uses.
    RecoveryStore.remove(f.path)
    EraseSettings.clear(f.path)
}

/**
 * Opens [file] with the recovery key [hex] made for it in Settings on this computer; a failure
 * when none is stored for it, the key is wrong, or the stored password no longer opens it.
 */
internal suspend fun recoveryKeyUnlock(file: File, hex: String): Result<Vault> = withContext(Dispatchers.IO) {
    runCatching {
        val f = file.absoluteFile
        // No stored record and a wrong key give the same message.
        val rec = recoveryUnlockRecord(f, hex) ?: throw IllegalArgumentException(tr("recovery_key_wrong"))
        // An empty stored password means the base has none.
        val creds = KdbxCredentials(rec.password.ifEmpty { null }?.toCharArray(), rec.keyFile)
        VaultSessions.unlockWith(f, loadFromBytes(f.readBytes(), creds).getOrThrow(), creds)
    }
}

/**
 * Opens [file] with recovery shares ([parts], as handed out). With the share [bundle] of the
 * base's credentials the shares rebuild those credentials ([sharesCredentials]); without one they
 * rebuild the key of a recovery copy (File > recovery copy), which opens the copy as key-file data
 * with no password. Each sharing format is tried in turn.
 */
internal suspend fun sharesUnlock(
    file: File,
    parts: List<String>,
    bundle: ByteArray?,
): Result<Vault> = withContext(Dispatchers.IO) {
    runCatching {
        val f = file.absoluteFile
        val bytes = f.readBytes()
        // With a bundle there is at most one candidate. If the bundle cannot rebuild credentials,
        // the list is empty and the wrong-shares message follows.
        val candidates = if (bundle != null) {
            listOfNotNull(sharesCredentials(bundle, parts))
        } else {
            // A format that cannot combine these shares is skipped. Keys are compared by content,
            // as arrays only compare equal when they are the same array.
            ShamirFormat.ALL.mapNotNull { fmt -> runCatching { fmt.combineKey(parts) }.getOrNull() }
                .distinctBy { it.toList() }
                .map { KdbxCredentials(null, it) }
        }
        for (creds in candidates) {
            // The first candidate that opens the base wins; the rest are not tried.
            loadFromBytes(bytes, creds).onSuccess { return@runCatching VaultSessions.unlockWith(f, it, creds) }
        }
        throw IllegalArgumentException(tr("recovery_shares_wrong"))
    }
}

private val recoveryMono = TextStyle(fontFamily = FontFamily.Monospace)

/**
 * The open screen's other ways in for [file]: the recovery key made in Settings, or recovery
 * shares pasted one per line (with the share bundle when there is one). [onOpened] gets the
 * opened base, as after a normal unlock.
 */
@Composable
fun RecoveryUnlockOptions(file: File, onOpened: (Vault) -> Unit) {
    // "" shows neither form, "key" the recovery key, "shares" the shares. The mode also names the
    // audit method.
    var mode by remember { mutableStateOf("") }
    var hex by remember(file) { mutableStateOf("") }
    var shares by remember(file) { mutableStateOf("") }
    var bundle by remember(file) { mutableStateOf("") }
    var error by remember(file) { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // A second request while one runs is dropped.
    fun open(job: suspend () -> Result<Vault>) {
        if (busy) return
        busy = true
        error = null
        // The opened base takes this screen, and its scope, away at once: the opening is still recorded.
        scope.launch {
            withContext(NonCancellable) {
                // The typed key and shares are cleared before [onOpened]; the bundle path stays.
                job().onSuccess { hex = ""; shares = ""; onOpened(it) }
                    .onSuccess {
                        AuditLog.record(AuditLog.BASE_OPENED, it.auditName, method = tr("audit_method_recovery_$mode"))
                    }
                    .onFailure { error = trf("unlock_failed", it.message ?: it.javaClass.simpleName) }
                // Reset after success too, as this may still be shown.
                busy = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(
                onClick = { mode = if (mode == "key") "" else "key"; error = null },
                Modifier.testTag("recovery-key-mode"),
            ) {
                Text(tr("recovery_unlock_key"))
            }
            TextButton(
                onClick = { mode = if (mode == "shares") "" else "shares"; error = null },
                Modifier.testTag("recovery-shares-mode"),
            ) {
                Text(tr("recovery_unlock_shares"))
            }
        }
        if (mode == "key") {
            OutlinedTextField(
                hex, { hex = it; error = null }, Modifier.fillMaxWidth().testTag("recovery-key"),
                label = { Text(tr("recovery_key")) }, singleLine = true, textStyle = recoveryMono,
            )
            Button(
                onClick = { val h = hex; open { recoveryKeyUnlock(file, h) } },
                enabled = !busy && hex.isNotBlank(), modifier = Modifier.testTag("recovery-key-unlock"),
            ) { Text(if (busy) tr("unlocking") else tr("unlock")) }
        }
        if (mode == "shares") {
            OutlinedTextField(
                shares, { shares = it; error = null }, Modifier.fillMaxWidth().testTag("recovery-shares"),
                label = { Text(tr("shamir_shares")) }, minLines = 3, textStyle = recoveryMono,
            )
            Text(tr("recovery_shares_hint"), style = MaterialTheme.typography.bodySmall)
            FilePathRow(
                bundle, { bundle = it; error = null }, tr("recovery_bundle"), "recovery-bundle", tr("recovery_bundle"),
                { bundle = it },
            )
            Button(
                onClick = {
                    val parts = shares.lines().map { it.trim() }.filter { it.isNotEmpty() }
                    val b = bundle.takeIf { it.isNotBlank() }?.let(::File)
                    open {
                        // An unreadable bundle fails with its own read error, without trying the
                        // shares. No bundle path means no bundle.
                        runCatching { b?.readBytes() }.fold({ sharesUnlock(file, parts, it) }, { Result.failure(it) })
                    }
                },
                enabled = !busy && shares.isNotBlank(), modifier = Modifier.testTag("recovery-shares-unlock"),
            ) { Text(if (busy) tr("unlocking") else tr("unlock")) }
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("recovery-error")) }
    }
}
