package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.window.FrameWindowScope
import com.sun.jna.Native
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.win32.StdCallLibrary

/** Whether app windows are kept out of screenshots and screen sharing ([Prefs.screenCaptureProtection]). */
object ScreenCaptureProtectionState {
    /**
     * Read once from [Prefs]. Later changes go through [set], which writes both.
     */
    var enabled by mutableStateOf(Prefs.screenCaptureProtection)

    fun set(value: Boolean) {
        Prefs.screenCaptureProtection = value
        enabled = value
    }
}

private interface User32Affinity : StdCallLibrary {
    fun SetWindowDisplayAffinity(hWnd: WinDef.HWND, affinity: Int): Boolean
}

/**
 * Applies [ScreenCaptureProtectionState.enabled] to [window]. Only Windows offers this
 * (WDA_EXCLUDEFROMCAPTURE); elsewhere the call does nothing.
 */
fun applyScreenCaptureProtection(window: FrameWindowScope) {
    // This is checked before touching JNA, so "user32" is never loaded on other systems.
    if (System.getProperty("os.name")?.lowercase()?.contains("win") != true) return
    // Any failure to load or call user32 is swallowed; the window just stays capturable.
    runCatching {
        val user32 = Native.load("user32", User32Affinity::class.java)
        val hwnd = WinDef.HWND(Native.getComponentPointer(window.window))
        // 0x11 asks for WDA_EXCLUDEFROMCAPTURE and 0 for no affinity, so turning protection off
        // also undoes an earlier call.
        user32.SetWindowDisplayAffinity(hwnd, if (ScreenCaptureProtectionState.enabled) 0x11 else 0)
    }
}
