package com.talvotro.kipass.desktop

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.InsertDriveFile
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/** Cloud listings show folders first, then everything by name. */
private val cloudOrder = NameThenComparator(CloudFoldersFirst<CloudEntry>())

/**
 * Lists [folderId] (null: the drive's root) of the signed-in [k] into [entries]; a missing
 * session or a failed request shows its message in [errorMsg].
 */
internal fun cloudListFolder(
    k: CloudKind, folderId: String?, entries: MutableState<List<CloudEntry>>,
    scope: CoroutineScope, busy: MutableState<Boolean>, errorMsg: MutableState<String?>,
    onListed: () -> Unit = {},
) {
    // Busy and the old error are set before the launch, so the buttons disable at once.
    busy.value = true
    errorMsg.value = null
    scope.launch {
        val res = withContext(Dispatchers.IO) {
            val provider = CloudProviderFactory.make(k, CloudLogin.sessionAccount(k))
            if (provider == null) Result.failure(CloudException(CloudException.Kind.NOT_SIGNED_IN, k.displayName))
            else listFolderResult(provider, folderId)
        }
        busy.value = false
        // onListed runs only after a successful listing. The callers move the path stack there, so
        // a failed listing leaves the path and entries as they were.
        res.onSuccess { entries.value = it.sortedWith(cloudOrder); onListed() }
            .onFailure { errorMsg.value = cloudErrorText(it) }
    }
}

/** After a sign-in to [k]: its root folder is listed and browsing starts there. */
internal fun cloudDialogAfterSignIn(
    k: CloudKind, entries: MutableState<List<CloudEntry>>, pathStack: MutableState<List<String>>,
    kind: MutableState<CloudKind?>, scope: CoroutineScope, busy: MutableState<Boolean>, errorMsg: MutableState<String?>,
) {
    // A non-null kind marks the signed-in state. The path and entries are cleared so nothing from
    // another provider shows while the root loads.
    kind.value = k
    pathStack.value = emptyList()
    entries.value = emptyList()
    cloudListFolder(k, null, entries, scope, busy, errorMsg)
}

/** A sign-in that was cancelled or timed out says so; other failures show the code's message. */
private fun cloudErrorText(t: Throwable): String =
    if ((t as? CloudException)?.kind == CloudException.Kind.CANCELLED) tr("cloud_signin_cancelled")
    else t.message ?: tr("cloud_signin_needed")

/**
 * The "Open from cloud" dialog: a provider, its sign-in (the system browser with the loopback
 * redirect, or the address opened elsewhere and its code pasted back), the drive's folders, then
 * a .kdbx and its master password. The file is fetched into [RemoteCache] and opens with its
 * [RemoteOrigin.Cloud], so saving writes it back to the drive.
 */
@Composable
fun CloudScreen(onOpened: (Vault) -> Unit) {
    // picked is the chosen chip; kind stays null until that provider is signed in and browsing.
    var picked by remember { mutableStateOf<CloudKind?>(null) }
    val kind = remember { mutableStateOf<CloudKind?>(null) }
    val manualKind = remember { mutableStateOf<CloudKind?>(null) }
    val manualVerifier = remember { mutableStateOf<String?>(null) }
    val pastedCode = remember { mutableStateOf("") }
    var manualUrl by remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    val errorMsg = remember { mutableStateOf<String?>(null) }
    val entries = remember { mutableStateOf<List<CloudEntry>>(emptyList()) }
    val pathStack = remember { mutableStateOf<List<String>>(emptyList()) }
    val folderNames = remember { mutableStateMapOf<String, String>() }
    var file by remember { mutableStateOf<CloudEntry?>(null) }
    var password by remember { mutableStateOf("") }
    var keyFile by remember { mutableStateOf("") }
    var signInJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // With internet off, only this notice is shown.
    if (!Prefs.internetEnabled) {
        Text(tr("cloud_internet_off"), Modifier.testTag("cloud-internet-off"))
        return
    }

    fun startManual(k: CloudKind) {
        // No manual URL means the provider is not configured, so its message is shown and no code
        // field opens.
        val (url, verifier) = CloudLogin.manualAuthURL(k) ?: run {
            errorMsg.value = CloudException(CloudException.Kind.NOT_CONFIGURED, k.displayName).message; return
        }
        manualUrl = url; manualVerifier.value = verifier; manualKind.value = k; pastedCode.value = ""
    }

    // A provider whose tokens are stored is listed at once; the others ask for a sign-in.
    fun pick(k: CloudKind) {
        // A sign-in still waiting for another provider is cancelled first.
        signInJob?.cancel()
        picked = k; kind.value = null; manualKind.value = null; file = null
        entries.value = emptyList(); errorMsg.value = null; busy.value = true
        scope.launch {
            val signedIn = withContext(Dispatchers.IO) { CloudTokenStore.exists(CloudLogin.sessionAccount(k)) }
            busy.value = false
            // The token check runs in the background, so its result is dropped if another provider
            // was picked meanwhile.
            if (signedIn && picked == k) cloudDialogAfterSignIn(k, entries, pathStack, kind, scope, busy, errorMsg)
        }
    }

    fun signIn(k: CloudKind) {
        busy.value = true; errorMsg.value = null; manualKind.value = null
        signInJob = scope.launch {
            // Interruptible, so Cancel ends the wait for the redirect and frees the loopback port.
            val res = runInterruptible(Dispatchers.IO) { startSignIn(k) }
            busy.value = false
            res.onSuccess { cloudDialogAfterSignIn(k, entries, pathStack, kind, scope, busy, errorMsg) }
                .onFailure {
                    // A "browser" failure falls back to the pasted-code flow. The error is set
                    // after startManual, so its text replaces any message startManual left.
                    if (it.message == "browser") { startManual(k); errorMsg.value = tr("cloud_browser_failed") }
                    else errorMsg.value = cloudErrorText(it)
                }
        }
    }

    fun open(k: CloudKind, f: CloudEntry) {
        busy.value = true; errorMsg.value = null
        // The password is copied before the launch. It is cleared only after a successful unlock,
        // so a failed attempt can be retried as typed.
        val pw = password.toCharArray()
        scope.launch {
            runCatching {
                val origin = RemoteOrigin.Cloud(k, f.id)
                // The copy is keyed by the origin and named after the file, so its tab shows that name.
                val copy = withContext(Dispatchers.IO) {
                    fetchCloudFile(k, origin.storeKey + "/" + f.name, f.id)
                }.getOrThrow()
                // A blank key-file field means no key file.
                VaultSessions.unlockRemote(copy, pw, keyFile.takeIf { it.isNotBlank() }?.let(::File), origin)
                    .getOrThrow()
            }.onSuccess { password = ""; onOpened(it) }
                .onSuccess { AuditLog.record(AuditLog.BASE_OPENED, it.auditName, method = tr("audit_method_cloud")) }
                .onFailure { errorMsg.value = trf("unlock_failed", it.message ?: it.javaClass.simpleName) }
            // This runs after success and failure alike.
            busy.value = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (k in CloudConfig.selectableProviders) FilterChip(
                picked == k,
                { if (picked != k) pick(k) },
                { Text(k.displayName) },
                Modifier.testTag("cloud-provider-${k.id}"),
            )
        }
        val k = picked
        if (k == null) Text(tr("cloud_pick_provider"))
        else if (kind.value == null) {
            // Not signed in yet: through the browser, or with a code pasted back from it.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(onClick = { signIn(k) }, enabled = !busy.value, modifier = Modifier.testTag("cloud-signin")) {
                    Text(trf("cloud_signin", k.displayName))
                }
                OutlinedButton(
                    onClick = { startManual(k) },
                    enabled = !busy.value,
                    modifier = Modifier.testTag("cloud-signin-code"),
                ) {
                    Text(tr("cloud_signin_code"))
                }
                // busy is also set by folder listings, so Cancel appears only while the sign-in
                // job itself is running.
                if (busy.value && signInJob?.isActive == true) {
                    OutlinedButton(
                        onClick = {
                            signInJob?.cancel(); busy.value = false; errorMsg.value = tr("cloud_signin_cancelled")
                        },
                        modifier = Modifier.testTag("cloud-cancel"),
                    ) {
                        Text(tr("cancel"))
                    }
                }
            }
            // Shown only while the browser sign-in is still waiting.
            if (busy.value && signInJob?.isActive == true) {
                Text(tr("cloud_waiting"), style = MaterialTheme.typography.bodySmall)
            }
            // The pasted-code controls belong to one provider and stay hidden after switching to
            // another.
            if (manualKind.value == k) {
                Text(tr("cloud_manual_intro"), style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    SelectionContainer(Modifier.weight(1f)) {
                        Text(manualUrl, Modifier.testTag("cloud-url"), style = MaterialTheme.typography.bodySmall)
                    }
                    OutlinedButton(
                        onClick = {
                            Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(manualUrl), null)
                        },
                        Modifier.padding(start = 8.dp).testTag("cloud-copy-url"),
                    ) { Text(tr("copy")) }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        pastedCode.value,
                        { pastedCode.value = it; errorMsg.value = null },
                        Modifier.weight(1f).testTag("cloud-code"),
                        label = { Text(tr("cloud_code")) }, singleLine = true,
                    )
                    Button(
                        onClick = {
                            busy.value = true
                            scope.launch {
                                cloudDialogSignIn(
                                    k, pastedCode, manualVerifier, kind, busy, errorMsg, scope, entries, pathStack,
                                    manualKind,
                                )
                            }
                        },
                        enabled = !busy.value && pastedCode.value.isNotBlank(),
                        modifier = Modifier.padding(start = 8.dp).testTag("cloud-code-ok"),
                    ) { Text(trf("cloud_signin", k.displayName)) }
                }
            }
        } else {
            // Signed in: the folders, from the root down.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedButton(
                    onClick = {
                        val up = pathStack.value.dropLast(1)
                        file = null
                        cloudListFolder(k, up.lastOrNull(), entries, scope, busy, errorMsg) { pathStack.value = up }
                    },
                    enabled = !busy.value && pathStack.value.isNotEmpty(), modifier = Modifier.testTag("cloud-up"),
                ) { Text(tr("cloud_up")) }
                Text(
                    (listOf(k.displayName) + pathStack.value.map { folderNames[it] ?: it }).joinToString(" / "),
                    Modifier.testTag("cloud-path"), style = MaterialTheme.typography.titleSmall,
                )
            }
            // The empty notice is hidden while loading or when an error explains the empty list.
            if (entries.value.isEmpty() && !busy.value && errorMsg.value == null) {
                Text(tr("cloud_empty"), style = MaterialTheme.typography.bodySmall)
            }
            for (e in entries.value) {
                // Only folders and .kdbx files can be clicked; other files are dimmed to half
                // opacity.
                val isBase = !e.isFolder && e.name.endsWith(".kdbx", ignoreCase = true)
                Row(
                    Modifier.fillMaxWidth().alpha(if (e.isFolder || isBase) 1f else 0.5f)
                        .clickable(enabled = !busy.value && (e.isFolder || isBase)) {
                            if (e.isFolder) {
                                // The name is stored before listing so the path label can show it
                                // once the folder opens.
                                folderNames[e.id] = e.name
                                file = null
                                cloudListFolder(k, e.id, entries, scope, busy, errorMsg) {
                                    // The id is appended only after the listing succeeds, so a
                                    // failed open leaves the stack as it was.
                                    pathStack.value = pathStack.value + e.id
                                }
                            } else { file = e; errorMsg.value = null }
                        }
                        .padding(vertical = 4.dp).testTag("cloud-entry-${e.name}"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (e.isFolder) Icons.Filled.Folder
                        else if (isBase) Icons.Filled.Lock
                        else Icons.Filled.InsertDriveFile,
                        null,
                    )
                    Text(
                        e.name,
                        color = if (file == e) {
                            MaterialTheme.colorScheme.primary
                        } else {
                            MaterialTheme.colorScheme.onSurface
                        },
                    )
                }
            }
            file?.let { f ->
                Text(f.name, style = MaterialTheme.typography.titleSmall)
                OutlinedTextField(
                    password, { password = it; errorMsg.value = null },
                    Modifier.fillMaxWidth().testTag("cloud-password").onKeyEvent {
                        // Enter is consumed and starts the unlock only when nothing else is
                        // running; otherwise the key passes on.
                        if (it.key == Key.Enter && !busy.value) { open(k, f); true } else false
                    },
                    label = { Text(tr("master_password")) },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                )
                FilePathRow(
                    keyFile, { keyFile = it }, tr("key_file"), "cloud-keyfile", tr("key_file"), { keyFile = it },
                )
                Button(
                    onClick = { open(k, f) },
                    enabled = !busy.value,
                    modifier = Modifier.width(160.dp).testTag("cloud-open"),
                ) {
                    Text(if (busy.value) tr("unlocking") else tr("unlock"))
                }
            }
        }
        errorMsg.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
    }
}
