package com.talvotro.kipass.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KeyFileGenerator
import com.talvotro.kipass.kdbx.KeyFileRisk
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Lets the user pick a file with the system file dialog; null when cancelled. */
internal fun chooseFile(title: String): File? {
    // A LOAD dialog is modal: showing it blocks until the user picks or cancels.
    val dialog = FileDialog(null as Frame?, title, FileDialog.LOAD)
    dialog.isVisible = true
    // The dialog's file is null when it is cancelled.
    return dialog.file?.let { File(dialog.directory, it) }
}

/**
 * A file path field named [label] (test tag [tag]) with a Browse button beside it: the file picked in the
 * dialog titled [chooserTitle] goes to [onPick]. [trailing] follows the button in the row.
 */
@Composable
internal fun FilePathRow(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    tag: String?,
    chooserTitle: String,
    onPick: (String) -> Unit,
    modifier: Modifier = Modifier,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value, onValueChange, Modifier.weight(1f).let { if (tag != null) it.testTag(tag) else it },
            label = { Text(label) }, singleLine = true,
        )
        OutlinedButton(
            onClick = { chooseFile(chooserTitle)?.let { onPick(it.path) } },
            Modifier.padding(start = 8.dp),
        ) { Text(tr("browse")) }
        trailing()
    }
}

/**
 * Writes a newly generated key file to [target], which must not exist yet: an existing key file
 * is never replaced, as the bases it opens would be lost. The failure's message is shown as is.
 */
internal fun writeGeneratedKeyFile(target: File): Result<File> =
    if (target.exists()) Result.failure(IllegalStateException(trf("key_file_exists", target.path)))
    else runCatching {
        // Restricted to the owner only once written. Either step failing goes to the recovery
        // below.
        target.writeBytesAtomically(KeyFileGenerator.generate().data)
        target.restrictToOwner()
        target
    }.recoverCatching {
        // Every write failure gets the same message key. The exists failure above keeps its own
        // message, as it never reaches this.
        throw IllegalStateException(trf("key_file_write_failed", it.message ?: it.javaClass.simpleName))
    }

/** "Generate key file": asks where to save a new key file named after [baseName] and writes it. */
@Composable
internal fun GenerateKeyFileButton(baseName: String, onResult: (Result<File>) -> Unit) {
    OutlinedButton(
        onClick = {
            chooseSaveFile(tr("key_file_generate"), KeyFileGenerator.defaultFileName(baseName))
                ?.let { onResult(writeGeneratedKeyFile(it)) }
        },
        Modifier.padding(start = 8.dp).testTag("generate-keyfile"),
    ) { Text(tr("key_file_generate")) }
}

/** The warning for a chosen key file that a program or a sync service may change ([KeyFileRisk]). */
@Composable
internal fun KeyFileRiskNote(keyFile: String) {
    if (keyFile.isBlank()) return
    val f = File(keyFile)
    val text = when (val risk = KeyFileRisk.assess(f.name, f.absolutePath)) {
        is KeyFileRisk.Reencodable -> trf("key_file_risk_reencodable", risk.ext)
        is KeyFileRisk.CloudFolder -> trf("key_file_risk_cloud", risk.provider)
        // No risk found shows nothing.
        null -> return
    }
    Text(
        text,
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.testTag("keyfile-risk"),
    )
}

/**
 * The open screen: a .kdbx (recent files, typed path or the file dialog), its master password
 * and key file. A wrong password or an unreadable file shows the error and keeps the screen.
 * Where the OS secret store works ([SecureStore]), the password can be remembered for the file
 * and used next time, or forgotten; on Windows a PIN can stand in for it ([PinStore]). Each
 * opening is written to the [AuditLog].
 */
@Composable
fun UnlockScreen(
    preselect: File?,
    onOpened: (Vault) -> Unit,
    onCancel: (() -> Unit)?,
    onOpenRemote: (() -> Unit)? = null,
) {
    var path by remember(preselect) {
        // A preselected file wins over the most recent one. Camouflage keeps the recent file from
        // being filled in.
        val recent = TrayBridge.recents.takeUnless { CamouflageState.active }?.firstOrNull()
        mutableStateOf(preselect?.path ?: recent?.path.orEmpty())
    }
    var password by remember { mutableStateOf("") }
    var keyFile by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var mib by remember { mutableStateOf<Int?>(null) }
    // A store that offers nothing, until the real one is chosen below.
    var secure by remember { mutableStateOf<SecureStore>(NoopSecureStore) }
    var pinAvailable by remember { mutableStateOf(false) }
    var rememberPassword by remember { mutableStateOf(Prefs.rememberBiometricsByDefault) }
    var remembered by remember { mutableStateOf(false) }
    var hasPin by remember { mutableStateOf(false) }
    var pinLockedMs by remember { mutableStateOf(0L) }
    var pin by remember { mutableStateOf("") }
    var newPin by remember { mutableStateOf("") }
    var storeRev by remember { mutableStateOf(0) }
    // The key factors chosen are dropped whenever the path changes.
    var keyChoice by remember(path) { mutableStateOf(HardwareChoice()) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(path) {
        val f = File(path)
        // A missing, unreadable or unrecognised file gives no memory figure and so no warning.
        mib = if (f.isFile) withContext(Dispatchers.IO) { runCatching { peekMib(f.readBytes()) }.getOrNull() } else null
    }
    // Choosing the store can start a helper program, so it is done off the UI thread.
    LaunchedEffect(Unit) {
        val (s, p) = withContext(Dispatchers.IO) { SecureStore.instance to PinStore.available }
        secure = s
        pinAvailable = p
    }
    // storeRev is bumped after a forget or a missing secret, to read the remembered and PIN state
    // again.
    LaunchedEffect(path, secure, pinAvailable, storeRev) {
        val f = File(path).absoluteFile
        val (r, pinned, locked) = withContext(Dispatchers.IO) {
            if (!f.isFile) Triple(false, false, 0L)
            else {
                val pinned = pinAvailable && PinStore.hasPin(f.absolutePath)
                // After a restart the master password is asked for first, when Settings says so.
                val offered = VaultSessions.rememberedPasswordOffered(f) && secure.available
                // Whether a secret is stored is only asked when offering it is allowed.
                Triple(offered && secure.hasSecret(f.absolutePath), pinned, if (pinned) lockedMs(f) else 0L)
            }
        }
        remembered = r
        hasPin = pinned
        pinLockedMs = locked
        // Counts the PIN lock down at most once a second: 2500 ms waits 1000 ms and then reads the
        // time left again. A new path or store ends the count.
        while (pinLockedMs > 0) {
            delay(minOf(pinLockedMs, 1000L))
            pinLockedMs = withContext(Dispatchers.IO) { lockedMs(f) }
        }
    }

    /**
     * Opens the file with [pw]; on success leaves the screen, records the opening and runs
     * [afterOpen]. A base joining [VaultSessions] can take this screen, and its coroutine scope,
     * away at once, so this work is not cancelled with it.
     */
    fun open(pw: CharArray, method: String?, afterOpen: suspend (Vault) -> Unit = {}) {
        scope.launch {
            withContext(NonCancellable) {
                // A blank key file field means no key file.
                val kf = keyFile.takeIf { it.isNotBlank() }?.let(::File)
                // A recent remote base reopens from its cached copy with its origin, so saving still
                // writes back to the server or drive.
                val origin = TrayBridge.recents.firstOrNull { it.path == path }?.remoteId
                    ?.let { id -> withContext(Dispatchers.IO) { RemoteStore.load(id) }?.let(RemoteOrigin::fromJson) }
                (when {
                    // A remote base skips the erase and duress checks and the key factors chosen.
                    origin != null -> VaultSessions.unlockRemote(File(path), pw, kf, origin)
                    keyChoice.isEmpty -> guardedUnlock(File(path), pw, kf)
                    else -> hardwareUnlock(File(path), pw, kf, keyChoice)
                })
                    .onSuccess { v ->
                        password = ""
                        onOpened(v)
                        // The audit record and [afterOpen] run after [onOpened], on IO.
                        withContext(Dispatchers.IO) {
                            AuditLog.record(AuditLog.BASE_OPENED, v.auditName, method = method)
                            // A decoy's password is never remembered nor given a PIN.
                            if (!v.isDecoy) afterOpen(v)
                        }
                    }
                    .onFailure { error = trf("unlock_failed", it.message ?: it.javaClass.simpleName) }
                // Reset whether the opening worked or not.
                busy = false
            }
        }
    }

    fun unlock() {
        if (busy || path.isBlank()) return
        busy = true
        error = null
        // Taken at the click, so edits made while opening do not change what is used or
        // remembered.
        val typed = password
        // An empty password is never remembered.
        val keep = rememberPassword && secure.available && typed.isNotEmpty()
        // A PIN is only set up when the file has none yet and a password was typed for it to stand
        // in for.
        val pinToSet = newPin.takeIf { pinAvailable && !hasPin && it.isNotEmpty() && typed.isNotEmpty() }
        // A plain password opening records no method; with key factors it records them.
        open(typed.toCharArray(), tr("audit_method_key_factors").takeUnless { keyChoice.isEmpty }) { v ->
            if (keep) rememberSecret(secure, v.file, typed)
            pinToSet?.let { setPinOk(v.file, it, typed) }
        }
    }

    /** Opens with a secret the OS gives back ([get]); null from it shows [missing]. */
    fun unlockWith(method: String, missing: () -> String, get: suspend (File) -> String?) {
        if (busy || path.isBlank()) return
        busy = true
        error = null
        scope.launch {
            // The OS is asked off the UI thread; a null means nothing stored or a wrong PIN.
            val secret = withContext(Dispatchers.IO) { get(File(path).absoluteFile) }
            if (secret == null) {
                error = missing()
                // Reads the stored state again, so a new PIN lock shows at once.
                storeRev++
                busy = false
            } else open(secret.toCharArray(), method)
        }
    }

    Column(
        Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(tr("open_database"), style = MaterialTheme.typography.headlineSmall)
        // Camouflage hides the recent files.
        val recents = if (CamouflageState.active) emptyList() else TrayBridge.recents
        if (recents.isNotEmpty()) {
            Text(tr("recent_files"), style = MaterialTheme.typography.titleSmall)
            for (r in recents) Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (r.hidePath) r.name else "${r.name}  —  ${r.path}",
                    Modifier.weight(1f).clickable { path = r.path; error = null }.padding(vertical = 6.dp),
                    color = if (r.path == path) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurface
                    },
                )
                TextButton(onClick = { TrayBridge.onRemoveRecent(r) }) { Text(tr("remove")) }
            }
        }
        FilePathRow(
            path, { path = it; error = null }, tr("database_file"), "path", tr("open_database"), { path = it },
        )
        // Warns when twice the KDF memory exceeds the largest heap in MiB: 1024 MiB of KDF memory
        // with a 1536 MiB heap warns. toLong keeps the doubling from overflowing.
        mib?.takeIf { it.toLong() * 2 > Runtime.getRuntime().maxMemory() / (1024 * 1024) }?.let {
            Text(trf("kdf_memory_warning", it), color = MaterialTheme.colorScheme.error)
        }
        if (remembered) Row(verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick = {
                    unlockWith(tr("audit_method_remembered"), { tr("remembered_password_missing") }) {
                        helloSecret(secure, it)
                    }
                },
                enabled = !busy, modifier = Modifier.testTag("unlock-remembered"),
            ) { Text(tr("unlock_remembered")) }
            TextButton(
                onClick = {
                    scope.launch {
                        // Once forgotten, the store is read again and the remembered button goes.
                        withContext(Dispatchers.IO) { secure.forget(File(path).absolutePath) }
                        storeRev++
                    }
                },
                Modifier.padding(start = 8.dp).testTag("forget-remembered"),
            ) { Text(tr("forget_remembered")) }
        }
        if (hasPin) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    pin, { pin = it.filter(Char::isDigit); error = null }, Modifier.weight(1f).testTag("pin"),
                    label = { Text(tr("PIN")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                Button(
                    onClick = {
                        val typed = pin
                        pin = ""
                        unlockWith(
                            tr("audit_method_pin"),
                            {
                                // Rounded up to whole seconds: 1001 ms shows as 2.
                                if (pinLockedMs > 0) trf("pin_locked", (pinLockedMs + 999) / 1000)
                                else tr("pin_wrong")
                            },
                        ) { pinUnlockSecret(it, typed) }
                    },
                    enabled = !busy && pin.isNotEmpty() && pinLockedMs == 0L,
                    modifier = Modifier.padding(start = 8.dp).testTag("unlock-pin"),
                ) { Text(tr("pin_unlock")) }
            }
            if (pinLockedMs > 0) {
                Text(trf("pin_locked", (pinLockedMs + 999) / 1000), color = MaterialTheme.colorScheme.error)
            }
        }
        OutlinedTextField(
            password, { password = it; error = null },
            Modifier.fillMaxWidth().testTag("password").onKeyEvent {
                // Enter unlocks; every other key goes on to the field.
                if (it.key == Key.Enter) { unlock(); true } else false
            },
            label = { Text(tr("master_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        // Offered only where the store works; keep also checks this.
        if (secure.available) Row(
            Modifier.clickable { rememberPassword = !rememberPassword },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Checkbox(rememberPassword, { rememberPassword = it }, Modifier.testTag("remember"))
            Text(tr("remember_password"))
        }
        // Only a file without a PIN offers to set one.
        if (pinAvailable && !hasPin) OutlinedTextField(
            newPin, { newPin = it.filter(Char::isDigit) }, Modifier.fillMaxWidth().testTag("new-pin"),
            label = { Text(tr("pin_new")) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        FilePathRow(keyFile, { keyFile = it }, tr("key_file"), "keyfile", tr("key_file"), { keyFile = it }) {
            // The new key file is named after the base, and a failure's message is shown as the
            // error.
            GenerateKeyFileButton(File(path).nameWithoutExtension) { r ->
                r.onSuccess { keyFile = it.path; error = null }.onFailure { error = it.message }
            }
        }
        KeyFileRiskNote(keyFile)
        if (path.isNotBlank()) KeyFactorOptions(File(path), keyChoice) { keyChoice = it }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = { unlock() },
                enabled = !busy && path.isNotBlank(),
                modifier = Modifier.width(160.dp).testTag("unlock"),
            ) {
                Text(if (busy) tr("unlocking") else tr("unlock"))
            }
            onCancel?.let { OutlinedButton(onClick = it) { Text(tr("cancel")) } }
            onOpenRemote?.let {
                OutlinedButton(onClick = it, modifier = Modifier.testTag("open-remote")) { Text(tr("remote_open")) }
            }
        }
        // A recovery opening clears the typed password too, as a normal opening does.
        if (path.isNotBlank()) RecoveryUnlockOptions(File(path)) { password = ""; onOpened(it) }
    }
}
