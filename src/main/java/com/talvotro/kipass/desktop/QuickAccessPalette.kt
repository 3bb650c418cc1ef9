/*
 * Renders a full-size palette whose text field filters QuickAccess.entries on every recomposition,
 * listing at most fifty results with action buttons per row. State lives in two places: the local
 * query kept across recompositions, and the shared QuickAccess object, whose entries and
 * openerContent are read here and whose visible flag is written by the close button. Typing
 * updates query, which recomputes matches, which in turn rebuilds the key handler remembered
 * against matches. When entries is empty, the list is replaced by the opener content or a locked
 * message.
 */
package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp

/**
 * Quick-access palette: a search box over the unlocked entries (at most 50
 * matches by title, username or URL), each row offering copy buttons.
 * While no entries are available, the opener content or a locked hint is shown.
 */
@Composable
fun QuickAccessPalette() {
    // query survives recomposition but belongs to this palette instance, and the effect below
    // resets it when the palette first composes.
    var query by remember { mutableStateOf("") }
    val searchFocus = remember { FocusRequester() }

    // LaunchedEffect(Unit) runs once each time the palette enters composition, so it starts with
    // an empty query and a focused field; runCatching absorbs the exception requestFocus throws if
    // the requester is not yet attached.
    LaunchedEffect(Unit) {
        query = ""
        runCatching { searchFocus.requestFocus() }
    }

    // Trimming makes a query of only spaces behave like an empty one, showing the first fifty
    // entries unfiltered; a query of " git " matches a URL containing "GitHub", since every
    // comparison ignores case.
    val q = query.trim()
    val matches = if (q.isEmpty()) {
        QuickAccess.entries.take(50)
    } else {
        // filter runs before take, so the cap limits results, not the entries scanned; every entry
        // is tested on each recomposition.
        QuickAccess.entries.filter {
            it.title.contains(q, ignoreCase = true) ||
                it.username.contains(q, ignoreCase = true) ||
                it.url.contains(q, ignoreCase = true)
        }.take(50)
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.surface
    ) {
        Column(Modifier.fillMaxSize().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The key handler is remembered against matches, so a new one is built whenever
                // the filtered list changes and it sees the current first match.
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    placeholder = { Text(tr("entry_label_search")) },
                    singleLine = true,
                    modifier = Modifier
                        .weight(1f)
                        .focusRequester(searchFocus)
                        // Enter picks the first match's password, Escape closes the palette.
                        .onPreviewKeyEvent(remember(matches) { QuickAccessKeyHandler(matches) })
                )
                // Closing writes false to the shared QuickAccess.visible flag; the query itself is
                // left as it is.
                IconButton(onClick = { QuickAccess.visible = false }) {
                    Icon(Icons.Filled.Close, contentDescription = null)
                }
            }
            Spacer(Modifier.height(8.dp))

            // The test uses the full entry list, not matches, so a query with no hits shows an
            // empty list rather than the locked hint.
            if (QuickAccess.entries.isEmpty()) {
                // Copying openerContent into a local lets the null check smart-cast it before it
                // is invoked as composable content.
                val hook = QuickAccess.openerContent
                if (hook != null) {
                    hook()
                } else {
                    Text(
                        tr("quickaccess_locked"),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            } else {
                LazyColumn(Modifier.fillMaxWidth()) {
                    // Keying rows by uuid keeps each row's identity stable as filtering removes or
                    // reorders items; duplicate uuids among matches make LazyColumn throw.
                    items(matches, key = { it.uuid }) { e ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    e.title.ifEmpty { tr("untitled") },
                                    style = MaterialTheme.typography.bodyLarge,
                                    maxLines = 1
                                )
                                if (e.username.isNotEmpty()) {
                                    Text(
                                        e.username,
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1
                                    )
                                }
                            }
                            // The username button appears only when a username exists, matching
                            // the secondary line above, while the password button is
                            // unconditional.
                            if (e.username.isNotEmpty()) {
                                TextButton(onClick = PickEntryU(e)) {
                                    Text(tr("copy_username"))
                                }
                            }
                            TextButton(onClick = PickEntryP(e)) {
                                Text(tr("copy_password"))
                            }
                            // The third button appears only when stringField("otp") returns a
                            // non-empty string.
                            if (e.stringField("otp").isNotEmpty()) {
                                TextButton(onClick = PickEntryT(e)) {
                                    Text(tr("copy_otp"))
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
