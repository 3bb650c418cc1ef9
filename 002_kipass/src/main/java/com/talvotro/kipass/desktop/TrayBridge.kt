package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Pont entre le menu de l'icône de barre des tâches et l'état de session.
 *
 * L'état est observable (Compose) et lu par le menu ; les actions sont des
 * callbacks que l'application remplace, no-op par défaut.
 */
internal object TrayBridge {
    // État observé par le menu
    var recents by mutableStateOf<List<RecentRef>>(emptyList())
    var hasBase by mutableStateOf(false)
    var writable by mutableStateOf(false)

    /** Sessions ouvertes. */
    var openSessions by mutableStateOf<List<TraySession>>(emptyList())

    // Callbacks
    var openDatabase: () -> Unit = {}
    var openRecent: (RecentRef) -> Unit = {}
    var onRemoveRecent: (RecentRef) -> Unit = {}
    var copyTotp: () -> Unit = {}
    var onShowSession: (String, Boolean) -> Unit = { _, _ -> }
    var recommend: () -> Unit = {}
    /**
     * Null by default, unlike the other callbacks, which default to no-op lambdas. Callers must
     * check it before invoking.
     */
    var onCloud: (() -> Unit)? = null
    var onNewBase: () -> Unit = {}
    var onGenerate: () -> Unit = {}
    var onGenerateQr: () -> Unit = {}
    var onShamirAtelier: () -> Unit = {}
    var onImportNew: (String) -> Unit = {}
    var onOpenAnother: () -> Unit = {}
    var onRecycleBin: () -> Unit = {}
    var onCompare: () -> Unit = {}
    var onMerge: () -> Unit = {}
    var onImportForeign: (String) -> Unit = {}
    var onImportTotp: () -> Unit = {}
    var onImportIcons: () -> Unit = {}
    var onExportCsv: () -> Unit = {}
    var onExportKdbx: () -> Unit = {}
    var onShare: () -> Unit = {}
    /**
     * This is observable state rather than a callback, so the menu can set it and the application
     * can react on recomposition.
     */
    var printRequested by mutableStateOf(false)
    var onLock: () -> Unit = {}
}
