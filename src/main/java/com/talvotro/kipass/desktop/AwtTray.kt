package com.talvotro.kipass.desktop

import androidx.compose.ui.res.useResource

import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.TrayIcon

import javax.imageio.ImageIO

/**
 * A tray icon with a right-click menu, built on the AWT [SystemTray]. The menu is rebuilt on every
 * [show] and lists open sessions and recent databases that are not already open.
 */
internal object AwtTray {
    private var icon: TrayIcon? = null

    fun show() {
        if (!SystemTray.isSupported()) return
        // show() is also a refresh: the old icon is removed before the rebuilt menu is attached.
        hide() // never stack a second icon
        // A missing or unreadable icon image means no tray icon at all, not a blank one.
        val img = AppIconState.image() ?: return
        val popup = PopupMenu().apply {
            add(MenuItem(tr("open_database")).apply { addActionListener { TrayBridge.openDatabase() } })
            val open = TrayBridge.openSessions
            if (open.isNotEmpty()) {
                addSeparator()
                for (s in open) {
                    add(MenuItem(s.name).apply { addActionListener { TrayBridge.onShowSession(s.id, false) } })
                    if (s.hasTotp) add(
                        MenuItem("${s.name} — ${tr("totp_list")}")
                            .apply { addActionListener { TrayBridge.onShowSession(s.id, true) } },
                    )
                }
            }
            // Copies the TOTP code of the entry selected in the focused window.
            if (open.any { it.hasTotp }) {
                add(MenuItem(tr("kb_action_copyTotp")).apply { addActionListener { TrayBridge.copyTotp() } })
            }
            // A recent path counts as open whether its session id is the path itself or the path
            // with "#decoy", so neither form is listed twice; at most 8 are shown.
            val rec = TrayBridge.recents.filterNot { r -> open.any { it.id == r.path || it.id == r.path + "#decoy" } }
                .take(8)
            if (rec.isNotEmpty()) {
                addSeparator()
                for (r in rec) add(MenuItem(r.name).apply { addActionListener { TrayBridge.openRecent(r) } })
            }
            addSeparator()
            add(MenuItem(tr("pref_recommend")).apply { addActionListener { TrayBridge.recommend() } })
        }
        val ti = TrayIcon(img, "Kipass", popup).apply {
            isImageAutoSize = false
        }
        runCatching {
            SystemTray.getSystemTray().add(ti)
            icon = ti // assigned only on success — a failed add leaves `hide()` a safe no-op
        }
    }

    fun hide() {
        // Removal errors are ignored and the reference is cleared anyway, so hide() can be called
        // repeatedly.
        icon?.let { t -> runCatching { SystemTray.getSystemTray().remove(t) } }
        icon = null
    }

}
