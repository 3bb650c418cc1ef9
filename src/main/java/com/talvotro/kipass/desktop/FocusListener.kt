package com.talvotro.kipass.desktop

import java.awt.event.WindowEvent
import java.awt.event.WindowFocusListener

/** Marks window [winId] as the focused app window in [FocusedWindow] when it gains focus. */
class FocusListener(private val winId: Int) : WindowFocusListener {
    override fun windowGainedFocus(e: WindowEvent?) {
        FocusedWindow.id = winId
    }

    override fun windowLostFocus(e: WindowEvent?) {}
}
