package com.talvotro.kipass.desktop

import com.sun.jna.Function
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.NativeLibrary
import com.sun.jna.NativeLong
import com.sun.jna.Pointer
import com.sun.jna.platform.unix.X11
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.NativeLongByReference
import com.sun.jna.ptr.PointerByReference

/**
 * Identity of the **currently focused** OS window. Returns an opaque string ("hwnd:…" on Windows,
 * "xid:…" on X11); on macOS it is the frontmost application's *name*.
 *
 * **Wayland:** no active-window lookup is done, so null is returned.
 */
internal object AutoTypeFocusedWindow {
    private val os = System.getProperty("os.name")?.lowercase() ?: ""
    /**
     * "nux" matches Linux and "nix" matches other Unix names, so both count as X11 candidates.
     */
    private val isLinux = os.contains("nux") || os.contains("nix")
    val isWayland = isLinux && !System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()

    // Loaded lazily, so only the Windows branch ever touches `user32`.
    private val user32: User32 by lazy { Native.load("user32", User32::class.java) }

    private interface User32 : Library {
        fun GetForegroundWindow(): WinDef.HWND?
    }

    fun get(): String? {
        // Any native failure (missing library, bad symbol) is swallowed and reported as null, same
        // as "no window".
        return runCatching {
            when {
                // Checked before "mac" because "darwin" also contains "win"; the raw handle
                // address is the identity.
                os.contains("win") -> user32.GetForegroundWindow()?.pointer?.let { "hwnd:${Pointer.nativeValue(it)}" }
                os.contains("mac") -> macFrontmostAppName()
                // X11 is tried only without WAYLAND_DISPLAY, since a Wayland session gives no
                // active-window lookup here.
                isLinux && !isWayland -> x11ActiveWindowXid()?.let { "xid:$it" }
                else -> null
            }
        }.getOrNull()
    }

    /** macOS: the frontmost application's localized name, via plain Objective-C messaging. */
    private fun macFrontmostAppName(): String? {
        val objc = NativeLibrary.getInstance("objc")
        val msgSend = objc.getFunction("objc_msgSend")
        val getClass = objc.getFunction("objc_getClass")
        val sel = objc.getFunction("sel_registerName")

        // Selectors are registered by name on each call; sel_registerName returns the same pointer
        // for the same name.
        fun selector(name: String): Pointer = sel.invokePointer(arrayOf<Any>(name))
        fun msg(recv: Any?, s: String, vararg args: Any?): Pointer? =
            msgSend.invokePointer(arrayOf<Any?>(recv, selector(s), *args))

        val workspace = getClass.invokePointer(arrayOf<Any>("NSWorkspace"))
        val shared = msg(workspace, "sharedWorkspace")
        val app = msg(shared, "frontmostApplication")
        // Messaging nil returns nil, so a null workspace or app flows through and ends here as
        // null.
        val nsTitle = msg(app, "localizedName") ?: return null
        val cStr = msg(nsTitle, "UTF8String") ?: return null
        // UTF8String memory belongs to the NSString, so the bytes are copied into a Kotlin String
        // at once.
        return cStr.getString(0)
    }

    /** X11: the active window's XID via EWMH `_NET_ACTIVE_WINDOW`, or null if unsupported. */
    private fun x11ActiveWindowXid(): Long? {
        val x = X11.INSTANCE
        val display = x.XOpenDisplay(null) ?: return null
        try {
            val root = x.XDefaultRootWindow(display)
            val atom = x.XInternAtom(display, "_NET_ACTIVE_WINDOW", false)
            val type = X11.AtomByReference()
            val format = IntByReference()
            val nitems = NativeLongByReference()
            val bytesAfter = NativeLongByReference()
            val prop = PointerByReference()
            // Reads one long (offset 0, length 1) of type WINDOW from the root; a window manager
            // without EWMH leaves nitems at 0.
            val rc = x.XGetWindowProperty(
                display, root, atom, NativeLong(0), NativeLong(1), false, X11.XA_WINDOW,
                type, format, nitems, bytesAfter, prop,
            )
            if (rc != 0 || nitems.value.toLong() < 1) return null
            val ptr = prop.value ?: return null
            // The property buffer is freed even if the read throws; the display is closed
            // separately below.
            return try { ptr.getNativeLong(0).toLong() } finally { x.XFree(ptr) }
        } finally {
            // Close errors are ignored so they never hide the value being returned.
            runCatching { x.XCloseDisplay(display) }
        }
    }
}
