package com.talvotro.kipass.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.unix.X11
import com.sun.jna.win32.StdCallLibrary
import com.sun.jna.win32.W32APIOptions
import java.io.File

/**
 * Global (system-wide) quick-UNLOCK hotkey. Fires `onFire()` when the chord
 * is pressed in ANY app.
 *
 * - Windows: Win32 RegisterHotKey via JNA.
 * - Linux + Wayland: the XDG GlobalShortcuts portal, driven by a tiny
 *   embedded python helper; it asks the desktop to bind the chord and fires
 *   our callback while the helper streams ACTIVATED lines.
 * - Linux + X11 (Xorg/XWayland): XGrabKey on the root window via JNA-X11
 *   (also grabbed with the NumLock/CapsLock modifier states).
 * - macOS: not wired here.
 *
 * Only modifier+key chords are accepted. The listener runs on a daemon thread.
 */
object GlobalHotkey {
    @Volatile private var running = false
    private var thread: Thread? = null
    @Volatile private var waylandProc: Process? = null

    private val osName = System.getProperty("os.name").lowercase()
    private val isWindows = osName.contains("win")
    private val isLinux = osName.contains("nux") || osName.contains("nix")
    /**
     * A non-empty WAYLAND_DISPLAY picks the portal path even when DISPLAY is also set for
     * XWayland.
     */
    private val isWayland = isLinux && !System.getenv("WAYLAND_DISPLAY").isNullOrEmpty()
    /**
     * Probed only once, on the first isSupported() call under Wayland.
     */
    private val hasPython3: Boolean by lazy {
        runCatching {
            ProcessBuilder("python3", "--version").redirectErrorStream(true)
                .start().waitFor() == 0
        }.getOrDefault(false)
    }

    private data class Chord(val ctrl: Boolean, val shift: Boolean, val alt: Boolean, val meta: Boolean, val key: String) {
        val hasModifier get() = ctrl || shift || alt || meta
    }

    private fun parse(chord: String): Chord? {
        var ctrl = false; var shift = false; var alt = false; var meta = false
        var key: String? = null
        for (raw in chord.uppercase().split("+")) {
            when (val t = raw.trim()) {
                "CTRL", "CONTROL" -> ctrl = true
                "SHIFT" -> shift = true
                "ALT", "OPTION" -> alt = true
                "CMD", "META", "SUPER", "WIN", "LOGO" -> meta = true
                "" -> {}
                else -> key = t
            }
        }
        // A chord with no key, such as "CTRL+SHIFT", is rejected; with several keys the last one
        // wins.
        val k = key ?: return null
        val c = Chord(ctrl, shift, alt, meta, k)
        // Bare keys are refused so a plain keystroke is never grabbed system-wide.
        return c.takeIf { it.hasModifier }
    }

    fun isSupported(): Boolean = when {
        isWindows -> true
        isWayland -> hasPython3   // Wayland: portal helper, not X11
        // Without DISPLAY, XOpenDisplay(null) would have no server to connect to.
        isLinux -> !System.getenv("DISPLAY").isNullOrEmpty()
        else -> false
    }

    @Synchronized
    fun start(chord: String, onFire: () -> Unit): Boolean {
        // Any previous listener is torn down first, so at most one chord is live at a time.
        stop()
        if (!isSupported()) return false
        val c = parse(chord) ?: return false
        // Set before the thread starts so its loop does not exit at once.
        running = true
        val t = Thread({
            when {
                isWindows -> runWindows(c, onFire)
                isWayland -> runWaylandPortal(c, onFire)
                else -> runX11(c, onFire)
            }
        }, "kipass-global-hotkey")
        t.isDaemon = true
        thread = t
        t.start()
        return true
    }

    @Synchronized
    fun stop() {
        running = false
        // Killing the helper closes its stdout, which unblocks forEachLine in runWaylandPortal;
        // interrupt alone cannot wake a blocking read.
        runCatching { waylandProc?.destroy() }
        waylandProc = null
        thread?.interrupt()
        thread = null
    }

    // ---- Wayland / XDG GlobalShortcuts portal (embedded python helper) ----

    /** Portal trigger grammar: "CTRL+SHIFT+ALT+LOGO+space". */
    private fun waylandTrigger(c: Chord): String {
        val mods = buildList {
            if (c.ctrl) add("CTRL")
            if (c.shift) add("SHIFT")
            if (c.alt) add("ALT")
            if (c.meta) add("LOGO")
        }
        // The portal grammar wants lowercase key names, so "K" becomes "k" and SPACE becomes
        // "space".
        val key = if (c.key == "SPACE") "space" else c.key.lowercase()
        return (mods + key).joinToString("+")
    }

    private fun runWaylandPortal(c: Chord, onFire: () -> Unit) {
        // Copy the helper out of the jar to a stable path; it is launched
        // via `python3 <script>`.
        val script = extractPortalHelper() ?: return
        val trigger = waylandTrigger(c)
        // First try inside a transient systemd scope with a unit name that is
        // unique per launch (pid + nanoTime); fall back to plain python3.
        val unit = "app-gnome-kipass-${ProcessHandle.current().pid()}x${System.nanoTime()}"
        val attempts = listOf(
            listOf("systemd-run", "--user", "--scope", "--quiet", "--unit=$unit",
                   "python3", script.absolutePath, trigger),
            listOf("python3", script.absolutePath, trigger),
        )
        var proc: Process? = null
        for (cmd in attempts) {
            // Only a failed launch moves to the next command; a systemd-run that starts and then
            // exits is not retried with plain python3.
            proc = runCatching { ProcessBuilder(cmd).redirectErrorStream(true).start() }.getOrNull()
            if (proc != null) break
        }
        val p = proc ?: return
        // Published so stop() on another thread can destroy the process.
        waylandProc = p
        try {
            p.inputStream.bufferedReader().forEachLine { handleWaylandLine(it, onFire) }
        } catch (_: Exception) {
            // stream closed on stop()
        } finally {
            runCatching { p.destroy() }
        }
    }

    private fun extractPortalHelper(): File? {
        return runCatching {
            val dir = File(System.getProperty("user.home"), ".kipass")
            dir.mkdirs()
            val f = File(dir, "portal_hotkey.py")
            val stream = GlobalHotkey::class.java.getResourceAsStream("/portal_hotkey.py")
                ?: error("portal_hotkey.py resource missing")
            // The helper is rewritten on every launch so the copy on disk matches the bundled
            // resource.
            stream.use { inp -> f.outputStream().use { out -> inp.copyTo(out) } }
            f
        }.getOrNull()
    }

    // ---- Windows ----

    // Basic mod flags only (MOD_ALT=1, MOD_CONTROL=2, MOD_SHIFT=4, MOD_WIN=8)
    private fun winVk(key: String): Int? {
        // "F" alone or "FOO" yields null here and falls through to the other cases, which also
        // reject it.
        val fn = if (key.startsWith("F")) key.drop(1).toIntOrNull() else null
        return when {
            key.length == 1 && key[0] in 'A'..'Z' -> key[0].code              // VK_A..VK_Z == ASCII
            key.length == 1 && key[0] in '0'..'9' -> key[0].code              // VK_0..VK_9 == ASCII
            key == "SPACE" -> 0x20
            // VK_F1..VK_F24 are consecutive from 0x70, so F12 gives 0x6F + 12 = 0x7B.
            fn != null && fn in 1..24 -> 0x6F + fn                            // F1 = VK_F1 (0x70)
            else -> null
        }
    }

    private fun runWindows(c: Chord, onFire: () -> Unit) {
        val vk = winVk(c.key) ?: return
        val mods = (if (c.alt) 0x1 else 0) or (if (c.ctrl) 0x2 else 0) or
            (if (c.shift) 0x4 else 0) or (if (c.meta) 0x8 else 0)
        val u = WinHotkey.I
        // Fixed id, so only one hotkey is registered by this process; UnregisterHotKey uses the
        // same value.
        val id = 0xB0B
        // A chord already registered by another process makes this fail, and the thread then ends
        // silently while start() has already returned true.
        if (!u.RegisterHotKey(null, id, mods, vk)) return
        try {
            val msg = WinHotkey.MSG()
            while (running) {
                // PM_REMOVE = 1
                while (u.PeekMessage(msg, null, 0, 0, 1) != 0) {
                    if (msg.message == 0x0312) { // WM_HOTKEY
                        // A throwing callback is swallowed so one failure never ends the listener
                        // loop.
                        runCatching { onFire() }
                    }
                }
                // Sleeping between polls keeps CPU low and is where stop()'s interrupt lands,
                // adding up to about 30 ms of latency.
                Thread.sleep(30)
            }
        } catch (_: InterruptedException) {
            // stopped
        } finally {
            runCatching { u.UnregisterHotKey(null, id) }
        }
    }

    private interface WinHotkey : StdCallLibrary {
        fun RegisterHotKey(hWnd: Pointer?, id: Int, fsModifiers: Int, vk: Int): Boolean
        fun UnregisterHotKey(hWnd: Pointer?, id: Int): Boolean
        fun PeekMessage(lpMsg: MSG, hWnd: Pointer?, min: Int, max: Int, remove: Int): Int

        /**
         * Field order and types mirror the Win32 MSG layout that PeekMessage fills.
         */
        class MSG : Structure() {
            @JvmField var hwnd: Pointer? = null
            @JvmField var message = 0
            @JvmField var wParam: Pointer? = null
            @JvmField var lParam: Pointer? = null
            @JvmField var time = 0
            @JvmField var pt_x = 0
            @JvmField var pt_y = 0

            override fun getFieldOrder(): List<String> =
                listOf("hwnd", "message", "wParam", "lParam", "time", "pt_x", "pt_y")
        }

        companion object {
            val I: WinHotkey by lazy { Native.load("user32", WinHotkey::class.java, W32APIOptions.DEFAULT_OPTIONS) }
        }
    }

    // ---- Linux / X11 ----

    private fun x11Keysym(key: String): Long? {
        val fn = if (key.startsWith("F")) key.drop(1).toIntOrNull() else null
        return when {
            // X11 letter keysyms are the lowercase ASCII codes, so "K" maps to 0x6B; the Shift
            // state comes from the mask, not the keysym.
            key.length == 1 && key[0] in 'A'..'Z' -> Character.toLowerCase(key[0].code).toLong()
            key.length == 1 && key[0] in '0'..'9' -> key[0].code.toLong()
            key == "SPACE" -> 0x20L
            // F keys are consecutive keysyms from 0xFFBE, so F5 gives 0xFFBD + 5 = 0xFFC2.
            fn != null && fn in 1..24 -> 0xFFBDL + fn      // XK_F1 = 0xFFBE
            else -> null
        }
    }

    private fun runX11(c: Chord, onFire: () -> Unit) {
        val sym = x11Keysym(c.key) ?: return
        val x = X11.INSTANCE
        val display = x.XOpenDisplay(null) ?: return
        try {
            val root = x.XDefaultRootWindow(display)
            // XKeysymToKeycode returns 0 when the keysym has no key on this keyboard; the grab is
            // still attempted with that code and the chord then never fires.
            val keycode = x.XKeysymToKeycode(display, X11.KeySym(sym)).toInt() and 0xFF
            val base = (if (c.shift) ShiftMask else 0) or
                (if (c.ctrl) ControlMask else 0) or
                (if (c.alt) Mod1Mask else 0) or
                (if (c.meta) Mod4Mask else 0)
            // grab with / without the two common lock-key modifiers
            val variants = intArrayOf(
                base,
                base or Mod2Mask,      // NumLock
                base or LockMask,      // CapsLock
                base or Mod2Mask or LockMask,
            )
            for (m in variants) {
                x.XGrabKey(display, keycode, m, root, 1, 1, 1)
            }
            val ev = X11.XEvent()
            while (running) {
                while (x.XPending(display) > 0) {
                    x.XNextEvent(display, ev)
                    ev.read()
                    if (ev.type == KeyPress) {
                        runCatching { onFire() }
                    }
                }
                Thread.sleep(30)
            }
            // Ungrab runs only when the loop ends normally; an interrupt during sleep skips it and
            // relies on XCloseDisplay releasing the grabs.
            for (m in variants) x.XUngrabKey(display, keycode, m, root)
        } catch (_: InterruptedException) {
            // stopped
        } finally {
            runCatching { x.XCloseDisplay(display) }
        }
    }

    private fun handleWaylandLine(line: String, onFire: () -> Unit) {
        // Lines still buffered after stop() must not trigger the callback.
        if (!running) return
        if (line.startsWith("ACTIVATED")) {
            runCatching { onFire() }
        }
    }

    // X11 modifier masks and event/grab constants
    private const val ShiftMask = 0x1
    private const val LockMask = 0x2
    private const val ControlMask = 0x4
    private const val Mod1Mask = 0x8
    private const val Mod2Mask = 0x10
    private const val Mod4Mask = 0x40
    private const val KeyPress = 2
    private const val GrabModeAsync = 1
}
