package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.ItemTemplates
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import kotlinx.coroutines.delay

/**
 * The chosen entry, shown and edited: title, user name, password (hidden until revealed), URL,
 * notes, tags, expiry, custom fields and the current TOTP code, and with its base [db] the entry's
 * attachments; [focusTitle] gives the title the focus. Apply writes the draft into the entry after
 * keeping the old version in its history; attachment changes go into the entry at once; the base is
 * written by Save.
 */
@Composable
internal fun EntryPane(
    e: KdbxEntry, readOnly: Boolean, db: KdbxDatabase? = null, focusTitle: Boolean = false, onChanged: () -> Unit,
) {
    // Each draft is keyed on the entry, so choosing another entry starts over from that entry's
    // stored values.
    var title by remember(e) { mutableStateOf(e.title) }
    var username by remember(e) { mutableStateOf(e.username) }
    var password by remember(e) { mutableStateOf(e.password) }
    var url by remember(e) { mutableStateOf(e.url) }
    var notes by remember(e) { mutableStateOf(e.notes) }
    var tags by remember(e) { mutableStateOf(e.tags) }
    var expires by remember(e) { mutableStateOf(e.expires) }
    // The expiry text is the UTC day of the stored expiry, or empty when the entry has none.
    var expiry by remember(e) { mutableStateOf(e.expiryMillis?.let(::dayOf) ?: "") }
    // The template marker stays in the entry for ItemTemplates, but is not offered for editing.
    fun fields() = e.customFields.filter { it.key != ItemTemplates.MARKER_KEY }
        .map { CustomFieldEdit(it.key, it.value, it.isProtected, it.dataType, it.section) }
    // The editable copy of the custom fields, without the template marker; it is compared with
    // fields() to tell whether anything changed.
    val custom = remember(e) { mutableStateListOf(*fields().toTypedArray()) }
    val reveal = remember(e) { mutableStateOf(false) }
    // Keyed on the reveal flag, so one audit record is made each time the password is shown, not
    // on every redraw.
    LaunchedEffect(reveal.value) {
        if (reveal.value) AuditLog.record(AuditLog.PASSWORD_REVEALED, db?.databaseName, e.title, itemUuid = e.uuid)
    }
    // Bumped by a fetched website icon, so the icon above is drawn again.
    var iconRev by remember(e) { mutableStateOf(0) }
    // Bumped by Apply and by attachment changes, so the comparison with the entry below and the
    // SSH switch are made again.
    var applied by remember(e) { mutableStateOf(0) }
    val focus = remember { FocusRequester() }
    // Runs when another entry is shown, so the title gets the focus for each new entry while
    // focusTitle is set.
    LaunchedEffect(e) { if (focusTitle) focus.focusSafely() }

    // Reading applied ties this comparison to it: the entry's properties are not Compose state, so
    // without this read a change written by Apply would not be seen here.
    val rev = applied
    // Expiry text counts as a change only while expiry is on and the text parses as a day
    // different from the stored one; text that does not parse never enables Apply.
    val changed = title != e.title || username != e.username || password != e.password || url != e.url ||
        notes != e.notes || tags != e.tags || expires != e.expires || custom.toList() != fields() ||
        (expires && parseDay(expiry) != null && expiry.trim() != e.expiryMillis?.let(::dayOf))

    // The snapshot comes first, so the history keeps the values from before this edit.
    fun apply() {
        e.snapshotToHistory()
        e.title = title; e.username = username; e.password = password; e.url = url; e.notes = notes; e.tags = tags
        e.expires = expires
        // Day text that does not parse keeps the old expiry time while the expires flag is still
        // written.
        if (expires) parseDay(expiry)?.let { e.expiryMillis = it }
        // Fields removed from the draft list are removed from the entry; the template marker is
        // always kept even though it is never listed.
        val keep = custom.map { it.key }.toSet() + ItemTemplates.MARKER_KEY
        e.customFields.filter { it.key !in keep }.forEach { e.removeField(it.key) }
        // Draft fields with a blank name are not written.
        for (f in custom) if (f.key.isNotBlank()) {
            e.setStringField(f.key, f.value, f.protected)
            e.setFieldDataType(f.key, f.dataType)
        }
        applied++
        onChanged()
    }

    Column(
        Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The key changes after a fetched icon, so the icon is built again and shows the new
            // one.
            key(iconRev) { EntryIcon(e, size = 32.dp) }
            Text(
                e.title.ifEmpty { tr("untitled") },
                Modifier.padding(start = 12.dp),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        if (e.isExpired) Text(tr("entry_expired"), color = MaterialTheme.colorScheme.error)
        val field = Modifier.fillMaxWidth()
        OutlinedTextField(
            title, { title = it }, field.focusRequester(focus).testTag("edit-title"), label = { Text(tr("title")) },
            singleLine = true, readOnly = readOnly,
        )
        OutlinedTextField(
            username, { username = it }, field.testTag("edit-username"), label = { Text(tr("username")) },
            singleLine = true, readOnly = readOnly,
            trailingIcon = {
                IconButton(onClick = { SecretClipboard.copy(e.username, db, e) }) {
                    Icon(Icons.Filled.ContentCopy, tr("copy"))
                }
            },
        )
        // The alias only goes into the draft user name; it reaches the entry with Apply.
        if (!readOnly) NewAliasButton(e, { username = it }, title, url)
        OutlinedTextField(
            password, { password = it }, field.testTag("edit-password"), label = { Text(tr("password")) },
            singleLine = true, readOnly = readOnly,
            visualTransformation = if (reveal.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = {
                Row {
                    IconButton(onClick = { reveal.value = !reveal.value }) { PasswordVisibilityIcon(reveal) }
                    // This copies the stored password, not the draft.
                    IconButton(
                        onClick = { SecretClipboard.copy(e.password, db, e) },
                        Modifier.testTag("copy-password"),
                    ) { Icon(Icons.Filled.ContentCopy, tr("copy")) }
                }
            },
        )
        OutlinedTextField(
            url, { url = it }, field.testTag("edit-url"), label = { Text(tr("url")) },
            singleLine = true, readOnly = readOnly,
        )
        // A fetched icon goes into the entry at once, outside Apply, so onChanged reports it
        // straight away.
        if (!readOnly && db != null) FetchIconButton(db, e, { iconRev++; onChanged() }, url)
        TotpCode(e, db)
        if (db != null) AutoTypeButton(e, db)
        SshAgentToggle(db, e, rev)
        OutlinedTextField(
            notes, { notes = it }, field.testTag("edit-notes"), label = { Text(tr("notes")) },
            minLines = 3, readOnly = readOnly,
        )
        OutlinedTextField(
            tags, { tags = it }, field, label = { Text(tr("tags")) }, singleLine = true, readOnly = readOnly,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Checkbox has no read-only mode, so a read-only pane ignores the change.
            Checkbox(expires, { if (!readOnly) expires = it })
            Text(tr("expires"))
            if (expires) OutlinedTextField(
                expiry, { expiry = it }, Modifier.padding(start = 8.dp), label = { Text("YYYY-MM-DD") },
                singleLine = true, readOnly = readOnly,
            )
        }
        // Rows are addressed by position; removing one shifts the rows after it.
        for ((i, f) in custom.withIndex()) Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                f.key, { custom[i] = f.copy(key = it) }, Modifier.weight(1f), label = { Text(tr("field_name")) },
                singleLine = true, readOnly = readOnly,
            )
            OutlinedTextField(
                f.value, { custom[i] = f.copy(value = it) }, Modifier.weight(2f).padding(start = 8.dp),
                label = { Text(f.section.ifEmpty { tr("field_value") }) },
                singleLine = true, readOnly = readOnly,
                visualTransformation =
                    if (f.protected && !reveal.value) PasswordVisualTransformation() else VisualTransformation.None,
            )
            if (!readOnly) TextButton(onClick = { custom.removeAt(i) }) { Text(tr("remove")) }
        }
        if (!readOnly) Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { custom.add(CustomFieldEdit("", "", false)) }) { Text(tr("add_field")) }
            Button(
                onClick = { apply() },
                enabled = changed && title.isNotBlank(),
                modifier = Modifier.testTag("apply"),
            ) {
                Text(tr("apply"))
            }
        }
        // Attachment changes are written into the entry at once; applied is bumped so the change
        // comparison is made again.
        if (db != null) AttachmentsSection(db, e, readOnly) { applied++; onChanged() }
    }
}

/** The entry's current TOTP code and the seconds it stays valid, when it has a TOTP secret. */
@Composable
private fun TotpCode(e: KdbxEntry, db: KdbxDatabase?) {
    // Nothing is shown for an entry without a TOTP configuration.
    val config = remember(e) { Totp.config(e) } ?: return
    var now by remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Ticks once a second in epoch seconds. The loop restarts when the configuration changes and
    // stops when the code leaves the screen.
    LaunchedEffect(config) {
        while (true) { now = System.currentTimeMillis() / 1000; delay(1000) }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(trf("totp_code", Totp.code(config, now), Totp.secondsRemaining(config, now)), Modifier.testTag("totp"))
        IconButton(onClick = { copyTotpCode(e, db) }) { Icon(Icons.Filled.ContentCopy, tr("copy")) }
    }
}

/** The YYYY-MM-DD day, in UTC, of [millis]. */
private fun dayOf(millis: Long): String =
    java.time.Instant.ofEpochMilli(millis).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString()

/** Midnight UTC of a YYYY-MM-DD day, or null. */
private fun parseDay(s: String): Long? =
    runCatching {
        // The text is trimmed first; any text LocalDate.parse rejects, the empty text included,
        // gives null.
        java.time.LocalDate.parse(s.trim()).atStartOfDay(java.time.ZoneOffset.UTC).toInstant().toEpochMilli()
    }.getOrNull()
