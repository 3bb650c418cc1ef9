package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * Nudges the user to copy their on-disk database elsewhere after a chosen cadence.
 *
 * Per-database state, keyed by a hash of the file path, in plain prefs:
 *  - bkupDone_  = when the last backup copy was recorded (ms). First sight sets it to now
 *    (no nag on launch). [markDone] resets it to now and clears the snooze.
 *  - bkupSnooze_ = "don't nag until" (ms); [snooze] sets it N days ahead.
 */
object BackupReminder {
    /**
     * Days are fixed 24-hour spans, so daylight-saving shifts move due times by an hour.
     */
    private const val DAY = 24L * 60 * 60 * 1000

    private fun doneKey(path: String) = "bkupDone_" + path.hashCode()
    private fun snoozeKey(path: String) = "bkupSnooze_" + path.hashCode()

    /** Reset the cadence ("I backed up") and clear any snooze — the user is current now. */
    fun markDone(path: String) {
        if (path.isEmpty()) return
        Prefs.putString(doneKey(path), System.currentTimeMillis().toString())
        // "0" parses as 0, which isDue treats as no snooze.
        Prefs.putString(snoozeKey(path), "0")
    }

    /** Silence the nudge for [days]; the done marker is left untouched. */
    fun snooze(path: String, days: Int = 3) {
        if (path.isEmpty()) return
        // days * DAY is Long math because DAY is Long, e.g. 3 days adds 259,200,000 ms.
        Prefs.putString(snoozeKey(path), (System.currentTimeMillis() + days * DAY).toString())
    }

    /**
     * True when a copy-backup is due now for [path]. [days] <= 0 means disabled. Seeds "now"
     * as the clock on a database's first sight (so a new database isn't nagged immediately).
     */
    fun isDue(path: String, days: Int): Boolean {
        if (days <= 0 || path.isEmpty()) return false
        val now = System.currentTimeMillis()
        // Missing or unparsable values count as 0, meaning not snoozed.
        val snooze = Prefs.getString(snoozeKey(path), "0").toLongOrNull() ?: 0L
        if (now < snooze) return false
        val done = Prefs.getString(doneKey(path), "0").toLongOrNull() ?: 0L
        // Zero means never seen; writing now here is the only place isDue changes state.
        if (done == 0L) {
            // Start the clock now; the first reminder fires `days` later, not on launch.
            Prefs.putString(doneKey(path), now.toString())
            return false
        }
        // Strictly greater, so with days = 7 a backup marked exactly 7 days ago is not yet due.
        return now - done > days * DAY
    }

    /** Whole days since the last recorded backup copy for [path] (0 when never). */
    fun daysSince(path: String): Int {
        val last = Prefs.getString(doneKey(path), "0").toLongOrNull() ?: 0L
        if (last == 0L) return 0
        // Truncates toward zero, so 47 hours reports 1 day.
        return ((System.currentTimeMillis() - last) / DAY).toInt()
    }
}

/**
 * The reminder above an open base whose last recorded backup copy is older than
 * [Prefs.backupReminderDays]: "Remind me later" snoozes it for three days, "I have made a copy"
 * restarts the count, "Back up now" ([onBackUpNow]) opens the external backup. Nothing shows while
 * the reminder is off (0 days) or not due.
 */
@Composable
internal fun BackupReminderBanner(vault: Vault, onBackUpNow: () -> Unit = {}) {
    val path = vault.file.path
    var due by remember(path) { mutableStateOf(BackupReminder.isDue(path, Prefs.backupReminderDays)) }
    if (!due) return
    Surface(
        Modifier.fillMaxWidth().testTag("backup-reminder"),
        color = MaterialTheme.colorScheme.secondaryContainer,
        shape = MaterialTheme.shapes.small,
    ) {
        Row(Modifier.padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Filled.Backup, null, Modifier.size(20.dp))
            Text(
                trf("backup_reminder_text", vault.displayName, BackupReminder.daysSince(path)),
                Modifier.weight(1f).padding(start = 12.dp),
            )
            TextButton(onClick = onBackUpNow, Modifier.testTag("backup-reminder:now")) {
                Text(tr("backup_reminder_now"))
            }
            TextButton(
                onClick = { BackupReminder.snooze(path); due = false },
                Modifier.testTag("backup-reminder:snooze"),
            ) {
                Text(tr("backup_reminder_snooze"))
            }
            TextButton(
                onClick = { BackupReminder.markDone(path); due = false },
                Modifier.testTag("backup-reminder:done"),
            ) {
                Text(tr("backup_reminder_done"))
            }
        }
    }
}
