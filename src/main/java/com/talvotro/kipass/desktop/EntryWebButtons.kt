package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import java.net.URI
import kotlinx.coroutines.launch

/** The host name of a web address ("https://www.example.com/x" and "example.com" give the host), or null. */
internal fun hostnameOf(url: String): String? =
    Favicon.normalizeUrl(url)?.let { runCatching { URI(it).host }.getOrNull() }

/**
 * "Fetch website icon" for [entry]: the icon of the site at [url] (the URL being edited, by
 * default the entry's) becomes the entry's custom icon in [db] at once, and [onChanged] reports the
 * change. Offered only while internet access and website icons are both allowed in Settings.
 */
@Composable
internal fun FetchIconButton(db: KdbxDatabase, entry: KdbxEntry, onChanged: () -> Unit, url: String = entry.url) {
    val allowed = Prefs.internetEnabled && Prefs.faviconEnabled
    val address = remember(entry) { mutableStateOf(url) }
    // Written on every composition, so a fetch reads the URL as it is now being edited, not as it
    // was when the entry was opened.
    address.value = url
    val fetching = remember(entry) { mutableStateOf(false) }
    // Bumped by attachFavicon when it sets an icon; comparing it before and after a fetch tells
    // whether an icon was found.
    val iconRev = remember(entry) { mutableStateOf(0) }
    var noIcon by remember(entry) { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The "no icon" result comes first, and only once the fetch has ended. After it come the
    // reasons the button is off.
    val note = when {
        noIcon && !fetching.value -> tr("fetch_icon_none")
        !Prefs.internetEnabled -> tr("hint_enable_enrich")
        !allowed -> tr("hint_enable_favicons")
        else -> null
    }
    ButtonsWithNote(note, "fetch-icon-note", error = noIcon) {
        OutlinedButton(
            onClick = {
                fetching.value = true
                noIcon = false
                val before = iconRev.value
                scope.launch {
                    attachFavicon(db, entry, address, iconRev, fetching)
                    // onChanged is called only when an icon was set. Otherwise the "no icon" note
                    // is shown.
                    if (iconRev.value != before) onChanged() else noIcon = true
                }
            },
            enabled = allowed && !fetching.value && url.isNotBlank(),
            modifier = Modifier.testTag("fetch-icon"),
        ) { Text(tr("fetch_icon")) }
        if (fetching.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
}

/**
 * "New e-mail alias": asks SimpleLogin for a new random alias, noting the entry's [title] and the
 * host of its [url], and hands it to [onAlias] (to become the user name). The API key is asked for
 * the first time and kept as [SimpleLogin] keeps it (the OS secret store, else the preferences);
 * "API key" changes it. Offered only while internet access is allowed in Settings.
 */
@Composable
internal fun NewAliasButton(
    entry: KdbxEntry,
    onAlias: (String) -> Unit,
    title: String = entry.title,
    url: String = entry.url,
) {
    val busy = remember(entry) { mutableStateOf(false) }
    val message = remember(entry) { mutableStateOf("") }
    // The key dialog state is not keyed on the entry, unlike busy and message.
    var askKey by remember { mutableStateOf(false) }
    // Set when the key is asked for on the way to a new alias, which then follows the key.
    var thenCreate by remember { mutableStateOf(false) }
    var key by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    fun create() {
        busy.value = true
        message.value = ""
        // Each request gets its own alias holder, and title and URL are taken as they are at the
        // click.
        val alias = mutableStateOf("")
        scope.launch {
            createSimpleLoginAlias(mutableStateOf(title), mutableStateOf(url), busy, alias, message)
            // An empty alias means the request failed; its reason is in message.
            if (alias.value.isNotEmpty()) onAlias(alias.value)
        }
    }

    // A message counts as a failure only once the request has ended.
    val failed = message.value.isNotEmpty() && !busy.value
    val note = when {
        failed -> message.value
        !Prefs.internetEnabled -> tr("simplelogin_needs_internet")
        else -> null
    }
    ButtonsWithNote(note, "alias-note", error = failed) {
        OutlinedButton(
            onClick = { if (SimpleLogin.hasApiKey()) create() else { thenCreate = true; askKey = true } },
            enabled = Prefs.internetEnabled && !busy.value,
            modifier = Modifier.testTag("new-alias"),
        ) { Text(tr("simplelogin_new_alias")) }
        if (Prefs.internetEnabled) {
            // Changing the key empties the field and asks for no alias afterwards.
            TextButton(onClick = { key = ""; thenCreate = false; askKey = true }, Modifier.testTag("alias-key")) {
                Text(tr("simplelogin_change_key"))
            }
        }
        if (busy.value) CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
    }
    if (askKey) AlertDialog(
        onDismissRequest = { askKey = false },
        title = { Text(tr("simplelogin_api_key")) },
        text = {
            OutlinedTextField(
                key, { key = it }, Modifier.testTag("alias-key-field"), label = { Text(tr("simplelogin_api_key")) },
                singleLine = true, visualTransformation = PasswordVisualTransformation(),
            )
        },
        confirmButton = {
            TextButton(
                onClick = { SimpleLogin.setApiKey(key); key = ""; askKey = false; if (thenCreate) create() },
                enabled = key.isNotBlank(),
                modifier = Modifier.testTag("alias-key-save"),
            ) {
                Text(tr("save"))
            }
        },
        dismissButton = { TextButton(onClick = { askKey = false }) { Text(tr("cancel")) } },
    )
}

/** A row of buttons with, under it, a [note]: an error, or why the button is off. */
@Composable
private fun ButtonsWithNote(note: String?, noteTag: String, error: Boolean, buttons: @Composable RowScope.() -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            content = buttons,
        )
        if (note != null) Text(
            note, Modifier.testTag(noteTag),
            style = if (error) MaterialTheme.typography.bodyMedium else MaterialTheme.typography.bodySmall,
            color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
