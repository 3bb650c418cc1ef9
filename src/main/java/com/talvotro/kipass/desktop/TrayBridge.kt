/*
 * Holds Compose state and swappable callbacks in one process-wide object, so a menu built outside
 * the composition can read app state and trigger actions that the composed UI assigns. The
 * delegated properties notify Compose readers when they change. The function fields are plain vars
 * that do nothing until someone assigns them.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Passerelle d'état et de callbacks pour le menu système, qui vit hors de la
 * composition Compose.
 */
object TrayBridge {

    // --- État de garde -------------------------------------------------------
    var recents: List<RecentRef> by mutableStateOf(emptyList())
    /**
     * Backed by mutableStateOf like recents, so assigning it from either side recomposes whatever
     * reads it. It stays false until set.
     */
    var hasBase: Boolean by mutableStateOf(false)
    var writable: Boolean by mutableStateOf(false)

    // --- Actions : coffre ----------------------------------------------------
    var openDatabase: () -> Unit = {}
    /**
     * Each action starts as an empty lambda, so calling it before a handler is assigned silently
     * does nothing.
     */
    var openRecent: (RecentRef) -> Unit = {}
    var onRemoveRecent: (RecentRef) -> Unit = {}
    var copyTotp: () -> Unit = {}

    // --- Sessions ------------------------------------------------------------
    var openSessions: List<TraySession> by mutableStateOf(emptyList())
    var onShowSession: (String, Boolean) -> Unit = { _, _ -> }
    var recommend: () -> Unit = {}
    /**
     * Unlike the other actions, this one is nullable and starts null, so callers must test it or
     * use a safe call before invoking it.
     */
    var onCloud: (() -> Unit)? = null

    // --- Atelier -------------------------------------------------------------
    var onNewBase: () -> Unit = {}
    var onGenerate: () -> Unit = {}
    var onGenerateQr: () -> Unit = {}
    var onShamirAtelier: () -> Unit = {}

    // --- Fichier -------------------------------------------------------------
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

    // --- Partage / yeux -------------------------------------------------------
    var onShare: () -> Unit = {}
    /** Requête d'impression émise par le menu système. */
    var printRequested: Boolean by mutableStateOf(false)

    // --- Système / pied -------------------------------------------------------
    var onLock: () -> Unit = {}
    var onFlush: () -> Unit = {}
}
