package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.VaultImport
import java.awt.FileDialog
import java.awt.Frame
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The new base: name, file, master password (typed twice) and key file, cipher, KDF and Argon2
 * strength. With a [pending] import (menu "new database from") the file's entries fill the new
 * base, a .kdbx being copied whole; the screen asks for the import file's password when it needs
 * one. The created base opens at once.
 */
@Composable
fun NewBaseScreen(pending: MutableState<Triple<ByteArray, String, String?>?>, onCreated: (Vault) -> Unit) {
    var name by remember { mutableStateOf("") }
    var path by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var repeat by remember { mutableStateOf("") }
    var keyFile by remember { mutableStateOf("") }
    var sourcePassword by remember { mutableStateOf("") }
    var cipher by remember { mutableStateOf(KdbxDatabase.CipherOption.AES256) }
    var kdf by remember { mutableStateOf(KdbxDatabase.KdfOption.ARGON2ID) }
    var strength by remember { mutableStateOf(Argon2Strength.BALANCED) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val source = pending.value
    // A .kdbx source always needs its password here; other formats only when the importer says so.
    val askSourcePassword = source != null && (source.second == "kdbx" || VaultImport.needsPassword(source.first))

    fun create() {
        // Checked in order: a file, matching passwords, then some key. An empty password is
        // allowed when a key file is given.
        error = when {
            path.isBlank() -> tr("new_base_no_file")
            password != repeat -> tr("passwords_differ")
            password.isEmpty() && keyFile.isBlank() -> tr("new_base_no_key")
            else -> null
        }
        // Also stops a second creation while one is running.
        if (error != null || busy) return
        busy = true
        // A path without an extension gets ".kdbx", e.g. "vault" becomes "vault.kdbx", while
        // "vault.db" is kept. Made absolute so the stored path does not depend on the working
        // directory.
        val target = File(path).let { if (it.extension.isEmpty()) File(it.path + ".kdbx") else it }.absoluteFile
        scope.launch {
            withContext(Dispatchers.IO) {
                runCatching {
                    // An empty password and a blank key file path become null; the key file is
                    // read here, so an unreadable one fails creation.
                    val creds = KdbxCredentials(
                        password.toCharArray().takeIf { it.isNotEmpty() },
                        keyFile.takeIf { it.isNotBlank() }?.let { File(it).readBytes() },
                    )
                    // A .kdbx source is opened here and copied whole; other files go to the importer.
                    val copyFrom = source?.takeIf { it.second == "kdbx" }?.let {
                        // Opened with its password only and no key file; an empty source password
                        // is passed as an empty array, not null.
                        KdbxDatabase.load(it.first, KdbxCredentials(sourcePassword.toCharArray(), null))
                    }
                    // Rewritten before createNewDatabase reads it: cleared when the .kdbx is
                    // copied, otherwise carrying the typed source password or null.
                    pending.value = source?.takeIf { copyFrom == null }?.let {
                        Triple(it.first, it.second, sourcePassword.ifEmpty { null })
                    }
                    // The credentials travel with the new base so the session can adopt both.
                    creds to createNewDatabase(name, creds, target, pending) { db ->
                        db.setCipher(cipher)
                        // strength is passed for every KDF, though its chips are shown only for
                        // Argon2.
                        db.setKDF(kdf, strength.memMiB, strength.iters)
                        // Copies the source root's entries and subgroups into the new root, not
                        // the root group itself.
                        copyFrom?.let { db.copySubtree(it.rootGroup.entries, it.rootGroup.subgroups, it, db.rootGroup) }
                    }.getOrThrow()
                }
            }.onSuccess { (creds, db) -> onCreated(VaultSessions.adopt(target, db, creds)) }
                .onFailure {
                    // The original pending import is restored so a retry imports it again.
                    pending.value = source
                    error = trf("new_base_failed", it.message ?: it.javaClass.simpleName)
                }
            // Reset after success and failure alike, so the button is enabled again.
            busy = false
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        source?.let { Text(trf("new_base_import", tr("import_" + it.second))) }
        if (askSourcePassword) OutlinedTextField(
            sourcePassword, { sourcePassword = it }, Modifier.fillMaxWidth().testTag("source-password"),
            label = { Text(tr("import_password")) }, singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
        )
        OutlinedTextField(
            name, { name = it }, Modifier.fillMaxWidth().testTag("name"), label = { Text(tr("name")) },
            singleLine = true,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                path, { path = it; error = null }, Modifier.weight(1f).testTag("path"),
                label = { Text(tr("database_file")) }, singleLine = true,
            )
            // The save dialog blocks until closed; file is null when it is cancelled, leaving path
            // unchanged.
            OutlinedButton(onClick = {
                val dialog = FileDialog(null as Frame?, tr("new_base_title"), FileDialog.SAVE)
                dialog.isVisible = true
                dialog.file?.let { path = File(dialog.directory, it).path }
            }, Modifier.padding(start = 8.dp)) { Text(tr("browse")) }
        }
        val passwordFields = listOf(
            Triple(password, "master_password", "password"),
            Triple(repeat, "repeat_password", "repeat"),
        )
        for ((value, label, tag) in passwordFields) OutlinedTextField(
            value, { if (tag == "password") password = it else repeat = it; error = null },
            Modifier.fillMaxWidth().testTag(tag),
            label = { Text(tr(label)) }, singleLine = true, visualTransformation = PasswordVisualTransformation(),
        )
        FilePathRow(keyFile, { keyFile = it; error = null }, tr("key_file"), null, tr("key_file"), { keyFile = it }) {
            // The generated key file is named after the base, or after the file name when no name
            // is given.
            GenerateKeyFileButton(name.ifBlank { File(path).nameWithoutExtension }) { r ->
                r.onSuccess { keyFile = it.path; error = null }.onFailure { error = it.message }
            }
        }
        KeyFileRiskNote(keyFile)
        Text(tr("Encryption"), style = MaterialTheme.typography.titleSmall)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Named as db-info prints them.
            val names = listOf("AES-256", "ChaCha20", "Twofish")
            for (c in KdbxDatabase.CipherOption.entries) {
                // Labels are picked by ordinal, so this list must follow the order of
                // CipherOption's entries.
                FilterChip(cipher == c, { cipher = c }, { Text(names[c.ordinal]) })
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val names = listOf("Argon2d", "Argon2id", "AES-KDF")
            // Labels are picked by ordinal, so this list must follow the order of KdfOption's
            // entries.
            for (k in KdbxDatabase.KdfOption.entries) FilterChip(kdf == k, { kdf = k }, { Text(names[k.ordinal]) })
        }
        if (kdf != KdbxDatabase.KdfOption.AESKDF) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            for (s in Argon2Strength.entries) FilterChip(strength == s, { strength = s }, { Text(tr(s.labelKey)) })
        }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        Button(onClick = { create() }, enabled = !busy, modifier = Modifier.testTag("create")) { Text(tr("create")) }
    }
}
