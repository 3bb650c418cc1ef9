package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Copies secrets to the system clipboard (on Windows kept out of the clipboard history) and clears
 * it after [Prefs.clipboardClearSeconds], unless something else was copied meanwhile. A copy from
 * the entry [e] of the base [db] is written to the [AuditLog].
 */
internal object SecretClipboard {
    /**
     * This scope is not tied to any window, so the clear still runs after the screen that copied
     * has gone.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var clearJob: Job? = null

    fun copy(text: String, db: KdbxDatabase? = null, e: KdbxEntry? = null) {
        e?.let { AuditLog.record(AuditLog.COPIED, db?.databaseName, it.title, itemUuid = it.uuid) }
        val windows = System.getProperty("os.name")?.lowercase()?.contains("win") == true
        val clipboard = Toolkit.getDefaultToolkit().systemClipboard
        // On Windows this first tries the history-excluded copy. The plain AWT copy is used only
        // if that fails or on other systems.
        if (!(windows && WindowsClipboard.setTextExcludedFromHistory(text))) {
            clipboard.setContents(StringSelection(text), null)
        }
        // A new copy replaces the pending clear, so only the latest secret's timer runs.
        clearJob?.cancel()
        val seconds = Prefs.clipboardClearSeconds
        // With 0 or less nothing is cleared. The earlier timer is already cancelled by then.
        if (seconds <= 0) return
        clearJob = scope.launch {
            // The multiplication uses a Long, so it cannot overflow an Int.
            delay(seconds * 1000L)
            val current = runCatching { clipboard.getData(DataFlavor.stringFlavor) as? String }.getOrNull()
            // The clipboard is cleared only if it still holds this secret; anything copied
            // meanwhile stays. A clipboard that cannot be read counts as changed.
            if (current == text) clipboard.setContents(StringSelection(""), null)
        }
    }
}
