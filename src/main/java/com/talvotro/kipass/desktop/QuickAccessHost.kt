package com.talvotro.kipass.desktop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.awt.ComposeWindow
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.allEntries
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.SwingUtilities
import javax.swing.WindowConstants
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.Dispatchers

/**
 * Starts quick access; called once at program start. While it is on ([Prefs.quickAccessEnabled],
 * the Settings switch), the global shortcut [Prefs.quickAccessChord] ([GlobalHotkey]: XGrabKey on
 * X11, RegisterHotKey on Windows; the Wayland portal helper is not shipped) opens the palette
 * window ([showQuickAccess]). Settings' switch and chord ([QuickAccess.enabled], [QuickAccess.chord])
 * take effect at once.
 */
fun startQuickAccess() {
    QuickAccess.enabled = Prefs.quickAccessEnabled
    QuickAccess.chord = Prefs.quickAccessChord
    QuickAccess.onPick = ::quickAccessPick
    CoroutineScope(SupervisorJob() + Dispatchers.Swing).launch {
        snapshotFlow { QuickAccess.enabled to QuickAccess.chord }.collect { (on, chord) ->
            if (on) {
                GlobalHotkey.start(chord) { SwingUtilities.invokeLater { showQuickAccess() } }
            } else {
                GlobalHotkey.stop()
            }
        }
    }
}

private var paletteWindow: ComposeWindow? = null

/**
 * Shows the quick-access palette ([QuickAccessPalette]) in its own window, in front, over the
 * entries of the open bases ([VaultSessions.vaults], recycle bins left out). The palette hides the
 * window again when it closes ([QuickAccess.visible]). Call on the Swing thread.
 */
internal fun showQuickAccess() {
    QuickAccess.entries = VaultSessions.vaults.flatMap { v -> v.db.allEntries().filterNot { v.db.isInRecycleBin(it) } }
    QuickAccess.visible = true
    val w = paletteWindow ?: ComposeWindow().also { w ->
        w.title = "Kipass"
        w.setSize(560, 420)
        w.setLocationRelativeTo(null)
        w.isAlwaysOnTop = true
        w.defaultCloseOperation = WindowConstants.HIDE_ON_CLOSE
        w.addWindowListener(object : WindowAdapter() {
            override fun windowClosing(ev: WindowEvent) { QuickAccess.visible = false }
        })
        w.setContent {
            val dark = when (ThemeState.appearance) { "dark" -> true; "light" -> false; else -> isSystemDark() }
            val base = if (dark) darkColorScheme() else lightColorScheme()
            MaterialTheme(colorScheme = ThemeState.accent?.let { base.copy(primary = it, secondary = it) } ?: base) {
                // The palette enters the composition anew on each opening, so its search starts empty.
                if (QuickAccess.visible) QuickAccessPalette() else LaunchedEffect(Unit) { w.isVisible = false }
            }
        }
        paletteWindow = w
    }
    w.isVisible = true
    w.toFront()
}

/**
 * [QuickAccess.onPick]: copies the [field] of [e] ('U' the user name, 'T' the current TOTP code,
 * else the password) with [QuickAccess.autoCopy], which clears it after
 * [Prefs.clipboardClearSeconds], then closes the palette. An empty value copies nothing.
 */
internal fun quickAccessPick(e: KdbxEntry, field: Char) {
    val text = when (field) {
        'U' -> e.username
        'T' -> totpCodeOf(e)
        else -> e.ifProtected("Password")
    }
    val db = VaultSessions.vaults.firstOrNull { it.db.document === e.element.ownerDocument }?.db
    text.takeIf { it.isNotEmpty() }?.let { QuickAccess.autoCopy(it, db, e) }
    QuickAccess.visible = false
}

/**
 * The value of the field [key] of this entry, protected or not: protected values are held
 * decrypted while the base is open.
 */
internal fun KdbxEntry.ifProtected(key: String): String = stringField(key)

/** The current TOTP code of [e], or "" when it has no TOTP secret. */
internal fun totpCodeOf(e: KdbxEntry): String =
    Totp.config(e)?.let { Totp.code(it, System.currentTimeMillis() / 1000) }.orEmpty()
