package com.talvotro.kipass.desktop

import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState

/**
 * The desktop program: `kipass [base.kdbx]`. One window to begin with; the menu's "new window"
 * adds more, and closing the last one ends the program.
 */
fun main(args: Array<String>) {
    ProcessHardening.apply()
    StartupOpen.file = startupFile(args)
    AppFocusTracker.start()
    KeyboardShortcuts.install(Prefs.keyboardShortcuts) { Prefs.keyboardShortcuts = it }
    AttachmentClipboard.purgeStaleOnLaunch()
    FileAssociation.registerOnce()
    TrayBridge.recents = Recents.all()
    BackgroundSyncLoop.reschedule()
    AwtTray.show()
    startQuickAccess()
    TrayBridge.recommend = { recommendKipass() }
    // The SSH keys the program added leave the agent when the program ends.
    Runtime.getRuntime().addShutdownHook(Thread { SSHAgentClient.removeAll() })
    application {
        // Ids of the open windows, starting with the first; a new window takes its id from
        // nextWindowId, which starts above the first id.
        val windows = remember { mutableStateListOf(1) }
        val nextWindowId = remember { mutableStateOf(2) }
        // The app icon chosen in Settings ([AppIconState]) is every window's icon, and follows a new choice.
        val iconKey = AppIconState.key
        // The image is loaded again only when the chosen key changes; a null image leaves the
        // windows with the default icon.
        val icon = remember(iconKey) { AppIconState.image(iconKey)?.let { BitmapPainter(it.toComposeImageBitmap()) } }
        // key(id) ties each window's remembered state to its id, so closing one window leaves the
        // state of the others where it was.
        for (id in windows) key(id) {
            Window(
                onCloseRequest = {
                    windows.remove(id)
                    if (windows.isEmpty()) { AwtTray.hide(); ShareUtil.discardAllDragFiles(); exitApplication() }
                },
                title = "Kipass",
                icon = icon,
                state = rememberWindowState(width = 960.dp, height = 720.dp),
            ) {
                WindowContent(id, windows, nextWindowId).Content(this)
            }
        }
        // Host-key and certificate questions of remote bases, once for all windows.
        RemoteTrustDialogs()
    }
}
