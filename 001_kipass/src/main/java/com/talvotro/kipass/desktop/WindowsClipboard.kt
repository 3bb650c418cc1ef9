package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

/**
 * Windows-native clipboard writing via JNA, including Windows' clipboard-history opt-out
 * formats (`CanIncludeInClipboardHistory` / `CanUploadToCloudClipboard` and
 * `ExcludeClipboardContentFromMonitorProcessing`).
 */
object WindowsClipboard {
    private const val GMEM_MOVEABLE = 0x0002
    private const val CF_UNICODETEXT = 13

    private val user32: User32Lib by lazy { Native.load("user32", User32Lib::class.java) }
    private val kernel32: Kernel32Lib by lazy { Native.load("kernel32", Kernel32Lib::class.java) }

    private fun globalAllocCopy(bytes: ByteArray): Pointer? {
        // GMEM_MOVEABLE is required because the clipboard takes ownership of a movable global
        // handle, not of the locked pointer.
        val h = kernel32.GlobalAlloc(GMEM_MOVEABLE, bytes.size.toLong()) ?: return null
        val p = kernel32.GlobalLock(h)
        if (p == null) {
            kernel32.GlobalFree(h); return null
        }
        p.write(0, bytes, 0, bytes.size)
        kernel32.GlobalUnlock(h)
        // The handle, not the pointer, is returned, because SetClipboardData expects a global
        // memory handle.
        return h
    }

    /**
     * Places [text] on the Windows clipboard as `CF_UNICODETEXT`, plus the three clipboard-history
     * opt-out formats: `CanIncludeInClipboardHistory` and `CanUploadToCloudClipboard` as DWORD 0,
     * and `ExcludeClipboardContentFromMonitorProcessing` as a single zero byte. Best-effort:
     * never throws — returns false on any failure the caller should treat as "fall back to plain
     * text".
     */
    fun setTextExcludedFromHistory(text: String): Boolean = try {
        // A null owner ties the clipboard to the current task; if another process holds the
        // clipboard the call fails and nothing is changed.
        if (!user32.OpenClipboard(null)) {
            false
        } else try {
            // The clipboard is emptied first so no earlier formats stay beside the new text.
            user32.EmptyClipboard()
            // CF_UNICODETEXT needs a terminating UTF-16 NUL, so "ab" is sent as 6 bytes.
            val textBytes = (text + "\u0000").toByteArray(Charsets.UTF_16LE)
            // This return exits inside the inner try, so the finally still closes the clipboard.
            val hText = globalAllocCopy(textBytes) ?: return false
            if (user32.SetClipboardData(CF_UNICODETEXT, hText) == null) {
                // When SetClipboardData fails the memory stays with the caller and must be freed
                // here; after success the system owns it and it must not be freed.
                kernel32.GlobalFree(hText); return false
            }
            val flags = arrayOf(
                "CanIncludeInClipboardHistory",
                "CanUploadToCloudClipboard",
            )
            for (name in flags) {
                val fmt = user32.RegisterClipboardFormatW(WString(name))
                // An opt-out format that fails to register is skipped; the text is already set, so
                // the call still returns true.
                if (fmt == 0) continue
                val hFlag = globalAllocCopy(ByteArray(4)) ?: continue // DWORD 0 (false)
                if (user32.SetClipboardData(fmt, hFlag) == null) {
                    kernel32.GlobalFree(hFlag)
                }
            }
            val exclFmt = user32.RegisterClipboardFormatW(WString("ExcludeClipboardContentFromMonitorProcessing"))
            if (exclFmt != 0) {
                val hExcl = globalAllocCopy(ByteArray(1)) // a single zero byte
                if (hExcl != null && user32.SetClipboardData(exclFmt, hExcl) == null) {
                    kernel32.GlobalFree(hExcl)
                }
            }
            true
        } finally {
            user32.CloseClipboard()
        }
    } catch (e: Throwable) {
        false // best-effort
    }

    private interface User32Lib : Library {
        fun OpenClipboard(hWndNewOwner: Pointer?): Boolean

        fun CloseClipboard(): Boolean

        fun EmptyClipboard(): Boolean

        fun SetClipboardData(uFormat: Int, hMem: Pointer?): Pointer?

        fun RegisterClipboardFormatW(lpszFormat: WString): Int
    }

    private interface Kernel32Lib : Library {
        fun GlobalAlloc(uFlags: Int, dwBytes: Long): Pointer?

        fun GlobalLock(hMem: Pointer?): Pointer?

        fun GlobalUnlock(hMem: Pointer?): Boolean

        fun GlobalFree(hMem: Pointer?): Pointer?
    }
}
