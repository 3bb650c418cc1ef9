package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** How many events the section lists, newest first. */
private const val SHOWN_EVENTS = 200

private val eventTime = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())

/**
 * The audit log in Settings: its events (newest first), "verify", which checks the hash chain
 * and its anchor in the OS secret store ([AuditLog.verifyIntegrity]), and "clear", asked twice.
 */
@Composable
fun AuditLogSection() {
    var events by remember { mutableStateOf<List<AuditEvent>>(emptyList()) }
    var integrity by remember { mutableStateOf<AuditIntegrity?>(null) }
    var confirmClear by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    var rev by remember { mutableStateOf(0) }
    val scope = rememberCoroutineScope()

    LaunchedEffect(rev) { events = withContext(Dispatchers.IO) { AuditLog.events() } }

    fun job(work: () -> AuditIntegrity?) {
        busy = true
        scope.launch {
            integrity = withContext(Dispatchers.IO) { work() }
            busy = false
            rev++
        }
    }

    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (events.isEmpty()) Text(
            tr("audit_empty"),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.testTag("audit-empty"),
        )
        for (e in events.take(SHOWN_EVENTS)) Row(
            Modifier.fillMaxWidth().testTag("audit-event"),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(eventTime.format(Instant.ofEpochMilli(e.date)), style = MaterialTheme.typography.bodySmall)
            Text(tr("audit_kind_" + e.kind), style = MaterialTheme.typography.bodySmall)
            Text(
                listOfNotNull(e.base, e.entry, e.detail).joinToString("  ·  "),
                Modifier.weight(1f), style = MaterialTheme.typography.bodySmall,
            )
        }
        if (events.size > SHOWN_EVENTS) {
            Text(trf("audit_more", events.size - SHOWN_EVENTS), style = MaterialTheme.typography.bodySmall)
        }
        integrity?.let {
            Text(
                tr(
                    when (it) {
                        AuditIntegrity.OK -> "audit_integrity_ok"
                        AuditIntegrity.LEGACY_UNVERIFIABLE -> "audit_integrity_legacy"
                        AuditIntegrity.BROKEN -> "audit_integrity_broken"
                    },
                ),
                color = if (it == AuditIntegrity.BROKEN) {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.primary
                },
                modifier = Modifier.testTag("audit-result"),
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(
                onClick = { job { AuditLog.verifyIntegrity() } },
                enabled = !busy,
                modifier = Modifier.testTag("audit-verify"),
            ) {
                Text(tr("audit_verify"))
            }
            if (!confirmClear) OutlinedButton(
                onClick = { confirmClear = true },
                enabled = !busy && events.isNotEmpty(),
                modifier = Modifier.testTag("audit-clear"),
            ) {
                Text(tr("audit_clear"))
            } else {
                Text(
                    tr("audit_clear_confirm"),
                    Modifier.weight(1f, fill = false),
                    color = MaterialTheme.colorScheme.error,
                )
                TextButton(
                    onClick = { confirmClear = false; job { AuditLog.clear(); null } },
                    Modifier.testTag("audit-clear-confirm"),
                ) { Text(tr("audit_clear")) }
                TextButton(onClick = { confirmClear = false }) { Text(tr("cancel")) }
            }
        }
    }
}
