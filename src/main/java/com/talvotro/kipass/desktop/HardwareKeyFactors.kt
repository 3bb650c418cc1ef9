package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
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
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Where a base's challenge-response answer comes from: none, a USB key ([YubiKeyHid]) or this
 * computer's software key ([VirtualKey]). Both answer HMAC-SHA1 of the base's KDF salt, and the
 * answer joins the composite key as [KdbxCredentials.yubiKeyResponse].
 */
enum class ResponseKey(val labelKey: String) {
    NONE("key_factor_none"), HARDWARE("key_factor_hardware"), SOFTWARE("key_factor_software"),
}

/**
 * The key factors to unlock with besides the password and key file. [fido2] follows the base's
 * header, which marks a FIDO2 binding ([KdbxDatabase.fido2Factor]); nothing in the header marks a
 * challenge-response factor, so [response] is the user's choice.
 */
data class HardwareChoice(val response: ResponseKey = ResponseKey.NONE, val fido2: Boolean = false) {
    val isEmpty: Boolean get() = response == ResponseKey.NONE && !fido2
}

/** The factors a base can be given in Settings ([addKeyFactor]). */
enum class KeyFactor { CHALLENGE_RESPONSE, SOFTWARE_KEY, FIDO2 }

/**
 * The credentials for [file] with the factors of [choice]: the challenge-response answer to the
 * base's KDF salt and, when the header holds a FIDO2 binding, the key's hmac-secret. A missing
 * device or software key, or a refusing key, throws with the reason.
 */
suspend fun hardwareCredentials(
    file: File,
    password: CharArray,
    keyFile: File?,
    choice: HardwareChoice,
): KdbxCredentials =
    withContext(Dispatchers.IO) {
        // The response is settled before the FIDO2 secret. NONE leaves the challenge-response part
        // out of the credentials altogether.
        val response = when (choice.response) {
            ResponseKey.NONE -> null
            // The challenge is the KDF salt read from the file on disk. A base without one throws
            // before the device is asked anything.
            ResponseKey.HARDWARE -> yubiKeyChallengeAttempt(
                KdbxDatabase.challengeSeed(file.readBytes())
                    ?: throw IllegalArgumentException(tr("key_factor_no_challenge")),
            ).getOrThrow()
            ResponseKey.SOFTWARE -> {
                // A missing software key fails here with a readable reason. Otherwise the unlock
                // would go ahead without its answer.
                if (!VirtualKey.exists()) throw IllegalStateException(tr("software_key_missing"))
                virtualUnlockResult(file).getOrThrow()
            }
        }
        // choice.fido2 follows the header (KeyFactorOptions sets it), so the FIDO2 key is asked
        // only when the base is bound to one.
        val fido2 = if (choice.fido2) fido2Result(file).getOrThrow() else null
        // An empty password array is passed as null, not as an empty password.
        KdbxCredentials(password.takeIf { it.isNotEmpty() }, keyFile?.readBytes(), response, fido2)
    }

/**
 * The open screen's unlock with key factors: like [VaultSessions.unlock], with the credentials of
 * [hardwareCredentials], behind the same duress and erase guards ([guardedUnlock]). A wrong password
 * or key, or a missing device, comes back as a failure; only a refused base counts as an attempt.
 */
suspend fun hardwareUnlock(file: File, password: CharArray, keyFile: File?, choice: HardwareChoice): Result<Vault> {
    // The factors are gathered outside guardedUnlock. A missing device or a refusing key therefore
    // returns a failure without going through the guards.
    val creds = runCatching { hardwareCredentials(file, password, keyFile, choice) }
        .getOrElse { return Result.failure(it) }
    return guardedUnlock(file, password, keyFile) {
        runCatching {
            val db = withContext(Dispatchers.IO) { loadFromBytes(file.readBytes(), creds).getOrThrow() }
            VaultSessions.unlockWith(file, db, creds)
        }
    }
}

/**
 * Adds [factor] to the open base [vault] (replacing a factor of the same kind) and saves it with
 * the new master key: the base then opens only with that key as well. The session's base is
 * replaced by one holding the new credentials, which comes back. A challenge-response factor, USB
 * or software, answers the KDF salt the save keeps; a FIDO2 key makes a credential for
 * [KdbxDatabase.FIDO2_RELYING_PARTY] ([fido2EnrollAttempt]) whose binding goes in the header.
 * On any failure the base keeps its old key.
 */
internal suspend fun addKeyFactor(
    vault: Vault,
    factor: KeyFactor,
    fido2Name: String = "",
): Result<Vault> = withContext(Dispatchers.IO) {
    // A stale screen may hold a Vault an earlier change replaced: the session's one is current.
    val v = VaultSessions.vaults.firstOrNull { it.id == vault.id } ?: vault
    // The old credentials and FIDO2 binding are taken before anything changes, so onFailure can
    // put them back.
    val db = v.db
    val old = v.credentials
    val oldFido2 = db.fido2Factor
    runCatching {
        // This check is inside runCatching, so a read-only base comes back as a failure and not as
        // a throw.
        if (v.readOnly) throw IllegalStateException(tr("key_factor_read_only"))
        // A KDBX3 base gets a KDBX4 KDF salt on its first save: serializing first fixes the salt
        // (the challenge) that the save will keep.
        db.serialize()
        val seed = db.currentKDFSeed ?: throw IllegalArgumentException(tr("key_factor_no_challenge"))
        // Both parts start from the old credentials. Adding one kind keeps the other and replaces
        // only the same kind.
        var response = old.yubiKeyResponse
        var fido2 = old.fido2Secret
        when (factor) {
            KeyFactor.CHALLENGE_RESPONSE -> response = yubiKeyChallengeAttempt(seed).getOrThrow()
            KeyFactor.SOFTWARE_KEY -> {
                // The software key is created on first use. A failed creation stops the change
                // before the base is touched.
                if (!VirtualKey.exists() && !VirtualKey.create()) {
                    throw IllegalStateException(tr("software_key_missing"))
                }
                response = virtualKeyResponse(seed) ?: throw IllegalStateException(tr("software_key_missing"))
            }
            KeyFactor.FIDO2 -> {
                // A fresh salt is made for each enrolment, so a new FIDO2 key never reuses an
                // earlier binding's salt.
                val salt = KdbxDatabase.newFIDO2Salt()
                val enrolled = fido2EnrollAttempt(salt, mutableStateOf(fido2Name)).getOrThrow()
                // The binding goes on the base before the save, so the saved header carries it.
                // onFailure undoes it.
                db.setFIDO2Metadata(enrolled.credentialId, salt, KdbxDatabase.FIDO2_RELYING_PARTY)
                fido2 = enrolled.secret
            }
        }
        // copyOf gives the new credentials their own password array, apart from the old one's.
        val creds = KdbxCredentials(old.password?.copyOf(), old.keyFileData, response, fido2)
        db.setCredentials(creds)
        // A failed save throws here, which sends the change to onFailure and the old key back onto
        // the base.
        v.saveResult().getOrThrow()
        creds
    }.onFailure {
        // The restore is wrapped in runCatching. If the restore itself fails, that failure cannot
        // escape or replace the reason already in the Result.
        runCatching {
            db.setCredentials(old)
            // A base with no binding before loses any binding the FIDO2 step just set.
            if (oldFido2 == null) {
                db.removeFIDO2Metadata()
            } else {
                db.setFIDO2Metadata(oldFido2.credentialID, oldFido2.salt, oldFido2.relyingParty)
            }
        }
    }.mapCatching { creds ->
        VaultSessions.unlockWith(v.file, db, creds, isDecoy = v.isDecoy, shownAs = v.displayName).also { n ->
            n.remoteOrigin = v.remoteOrigin
            v.remoteOrigin?.let { Recents.add(n.file, db.databaseName, it.storeKey) }
        }
    }
}

/**
 * The open screen's key factors for [file]: the challenge-response source to answer with, and a
 * note when the base's header asks for its FIDO2 key, which is then always used. [onChoice] gets
 * each change; the unlock passes [choice] to [hardwareUnlock] unless it [HardwareChoice.isEmpty].
 */
@Composable
fun KeyFactorOptions(file: File, choice: HardwareChoice, onChoice: (HardwareChoice) -> Unit) {
    // The effect keyed on file reads the latest choice and callback through these without
    // restarting.
    val current by rememberUpdatedState(choice)
    val report by rememberUpdatedState(onChoice)
    // This starts as true, so the missing-key warning does not flash before the check ends.
    var softwareKey by remember { mutableStateOf(true) }
    LaunchedEffect(file) {
        val fido2 = withContext(Dispatchers.IO) {
            // An unreadable file or header counts as no FIDO2 binding.
            runCatching { KdbxDatabase.fido2Factor(file.readBytes()) != null }.getOrDefault(false)
        }
        // A change is reported only when the value differs, which keeps the effect from feeding
        // itself.
        if (fido2 != current.fido2) report(current.copy(fido2 = fido2))
    }
    LaunchedEffect(choice.response) {
        // The key file is looked for again each time SOFTWARE is picked.
        if (choice.response == ResponseKey.SOFTWARE) softwareKey = withContext(Dispatchers.IO) { VirtualKey.exists() }
    }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(tr("key_factor_response"), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (k in ResponseKey.entries) FilterChip(
                choice.response == k, { onChoice(choice.copy(response = k)) }, { Text(tr(k.labelKey)) },
                Modifier.testTag("response-key:${k.name.lowercase()}"),
            )
        }
        if (choice.response == ResponseKey.HARDWARE) {
            Text(tr("key_factor_touch"), style = MaterialTheme.typography.bodySmall)
        }
        if (choice.response == ResponseKey.SOFTWARE && !softwareKey) {
            Text(
                tr("software_key_missing"),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        if (choice.fido2) Text(tr("key_factor_fido2_needed"), Modifier.testTag("fido2-needed"))
    }
}

private val rowPadding = Modifier.padding(horizontal = 16.dp)

/**
 * Settings' key factors of the open base [vault]: the factors it needs, adding a USB
 * challenge-response key, this computer's software key or a FIDO2 key ([addKeyFactor]), and the
 * software key itself: print it, or restore it from a printed code. [onChanged] gets the base
 * that replaced [vault] in the session after a change.
 */
@Composable
fun HardwareKeySection(vault: Vault, onChanged: (Vault) -> Unit) {
    // An earlier change may have replaced vault in the session, so the session's base is the one
    // shown and changed.
    val current = VaultSessions.vaults.firstOrNull { it.id == vault.id } ?: vault
    var busy by remember(vault) { mutableStateOf(false) }
    var note by remember(vault) { mutableStateOf<String?>(null) }
    var error by remember(vault) { mutableStateOf<String?>(null) }
    var fido2Name by remember(vault) { mutableStateOf("") }
    // The code and softwareKey are not keyed on vault. The software key belongs to this computer,
    // not to a base.
    var code by remember { mutableStateOf("") }
    var softwareKey by remember { mutableStateOf(false) }
    // Bumping rev re-runs the existence check after an add or a restore.
    var rev by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()
    LaunchedEffect(rev) { softwareKey = withContext(Dispatchers.IO) { VirtualKey.exists() } }

    fun add(factor: KeyFactor) {
        // busy disables every add button until this change ends.
        busy = true
        error = null
        note = null
        scope.launch {
            addKeyFactor(current, factor, fido2Name)
                .onSuccess { note = tr("key_factor_added"); rev++; onChanged(it) }
                .onFailure { error = trf("key_factor_failed", it.message ?: it.javaClass.simpleName) }
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            tr("key_factors"), Modifier.padding(start = 16.dp, top = 12.dp),
            style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.primary,
        )
        SectionFooter(tr("key_factors_intro"))
        // The challenge-response part is read from the credentials, since the header does not mark
        // it. FIDO2 is read from the header.
        val inUse = listOfNotNull(
            tr("key_factor_response").takeIf { current.credentials.yubiKeyResponse != null },
            tr("key_factor_fido2").takeIf { current.db.hasFIDO2Factor },
        )
        Text(
            if (inUse.isEmpty()) tr("key_factor_in_use_none") else trf("key_factor_in_use", inUse.joinToString(", ")),
            rowPadding.testTag("key-factors-in-use"),
        )
        if (current.readOnly) Text(tr("key_factor_read_only"), rowPadding)
        else {
            Row(rowPadding, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(
                    onClick = { add(KeyFactor.CHALLENGE_RESPONSE) },
                    enabled = !busy,
                    modifier = Modifier.testTag("add-challenge-response"),
                ) {
                    Text(tr("key_factor_add_hardware"))
                }
                Button(
                    onClick = { add(KeyFactor.SOFTWARE_KEY) },
                    enabled = !busy,
                    modifier = Modifier.testTag("add-software-key"),
                ) {
                    Text(tr("key_factor_add_software"))
                }
            }
            Row(rowPadding, verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    fido2Name, { fido2Name = it }, Modifier.weight(1f).testTag("fido2-name"),
                    label = { Text(tr("key_factor_fido2_name")) }, singleLine = true,
                )
                Button(
                    onClick = { add(KeyFactor.FIDO2) },
                    enabled = !busy,
                    modifier = Modifier.padding(start = 8.dp).testTag("add-fido2"),
                ) {
                    Text(tr("key_factor_add_fido2"))
                }
            }
            if (busy) Text(tr("key_factor_touch"), rowPadding, style = MaterialTheme.typography.bodySmall)
        }
        Text(
            tr(if (softwareKey) "software_key_present" else "software_key_missing"),
            rowPadding.testTag("software-key-state"),
        )
        Row(rowPadding, verticalAlignment = Alignment.CenterVertically) {
            // When there is no key to export, nothing is printed. The hex is printed in groups of
            // 8 characters, for example 40 characters as 5 groups.
            OutlinedButton(onClick = {
                VirtualKey.exportHex()?.let { hex ->
                    val html = PrintUtil.virtualKeyHtml(
                        hex.chunked(8).joinToString(" "),
                        tr("software_key_print_title"),
                        tr("software_key_print_note"),
                    )
                    PrintUtil.printHtml(tr("software_key_print_title"), html)
                }
            }, enabled = softwareKey, modifier = Modifier.testTag("print-software-key")) {
                Text(tr("software_key_print"))
            }
        }
        Row(rowPadding, verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                code, { code = it; error = null }, Modifier.weight(1f).testTag("software-key-code"),
                label = { Text(tr("software_key_code")) }, singleLine = true,
            )
            OutlinedButton(onClick = {
                val typed = code
                scope.launch {
                    val ok = withContext(Dispatchers.IO) { VirtualKey.createFromHex(typed) }
                    if (ok) {
                        code = ""; note = tr("software_key_restored"); error = null; rev++
                    } else error = tr("software_key_bad_code")
                }
            }, enabled = code.isNotBlank(), modifier = Modifier.padding(start = 8.dp).testTag("restore-software-key")) {
                Text(tr("software_key_restore"))
            }
        }
        if (softwareKey) SectionFooter(tr("software_key_restore_warning"))
        // An error takes the place of a note; the two are never shown together.
        error?.let { Text(it, rowPadding.testTag("key-factor-error"), color = MaterialTheme.colorScheme.error) }
            ?: note?.let { Text(it, rowPadding.testTag("key-factor-note")) }
    }
}
