package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString

/**
 * Write-to-clipboard variant that also publishes Windows' exclusion marker
 * formats, so a copied password is kept out of:
 *  - Windows' local Win+V clipboard history,
 *  - syncing to other devices (Cloud Clipboard), and
 *  - processing by clipboard monitor applications.
 *
 * The markers are the registered formats `CanIncludeInClipboardHistory`,
 * `CanUploadToCloudClipboard` and `ExcludeClipboardContentFromMonitorProcessing`,
 * each set with `GlobalAlloc` + `SetClipboardData` and a zero payload,
 * alongside the CF_UNICODETEXT text. The calls go to `user32`/`kernel32`
 * through JNA.
 *
 * CF_UNICODETEXT is placed on the clipboard first; if a marker can't be
 * registered or set, the text stays on the clipboard as a normal copy.
 */
internal object WindowsClipboard {
    private const val CF_UNICODETEXT = 13
    private const val GMEM_MOVEABLE = 0x0002

    private val user32: User32Lib by lazy { Native.load("user32", User32Lib::class.java) }

    private val kernel32: Kernel32Lib by lazy { Native.load("kernel32", Kernel32Lib::class.java) }

    /**
     * Allocates a GMEM_MOVEABLE block, locks it, copies [bytes] into it and
     * unlocks it. Returns the handle, or null if the allocation or the lock
     * failed (a block that couldn't be locked is freed again).
     */
    private fun globalAllocCopy(bytes: ByteArray): Pointer? {
        val hMem = kernel32.GlobalAlloc(GMEM_MOVEABLE, bytes.size.toLong()) ?: return null
        val ptr = kernel32.GlobalLock(hMem)
        if (ptr == null) {
            kernel32.GlobalFree(hMem)
            return null
        }
        ptr.write(0L, bytes, 0, bytes.size)
        kernel32.GlobalUnlock(hMem)
        return hMem
    }

    /**
     * Puts [text] on the clipboard with the exclusion markers. Returns false if
     * the clipboard couldn't be opened or the text couldn't be set, or if a
     * native call failed.
     */
    fun setTextExcludedFromHistory(text: String): Boolean {
        return runCatching {
            // Returning here inside runCatching skips the finally block, which is correct since
            // the clipboard was never opened.
            if (!user32.OpenClipboard(null)) return false
            try {
                // Clears other formats so no earlier content survives beside the new text and
                // markers.
                user32.EmptyClipboard()
                // CF_UNICODETEXT: clipboard memory is UTF-16LE, NUL-terminated.
                val textBytes = (text + "\u0000").toByteArray(Charsets.UTF_16LE)
                val hText = globalAllocCopy(textBytes) ?: return false
                // On success the clipboard owns the handle and it must not be freed; only a failed
                // set leaves it ours to free.
                if (user32.SetClipboardData(CF_UNICODETEXT, hText) == null) {
                    kernel32.GlobalFree(hText)
                    return false
                }
                // Markers carry a zero DWORD (4 zero bytes == "exclude").
                // Best-effort each: a failure here just means that one opt-out
                // doesn't apply — the text itself is already on the clipboard.
                arrayOf(
                    "CanIncludeInClipboardHistory",
                    "CanUploadToCloudClipboard",
                ).forEach { formatName ->
                    val fmt = user32.RegisterClipboardFormatW(WString(formatName))
                    // Zero means registration failed; this marker is skipped and the loop
                    // continues.
                    if (fmt == 0) return@forEach
                    // Four zero bytes form a DWORD of 0, telling Windows the content may not go to
                    // history or cloud sync.
                    val hFlag = globalAllocCopy(ByteArray(4)) // all zero == FALSE
                    // A null handle means allocation failed and there is nothing to free.
                    if (hFlag != null && user32.SetClipboardData(fmt, hFlag) == null) {
                        kernel32.GlobalFree(hFlag)
                    }
                }
                // Broader signal: ask clipboard monitor applications not to process this.
                val excludeFmt = user32.RegisterClipboardFormatW(
                    WString("ExcludeClipboardContentFromMonitorProcessing"),
                )
                if (excludeFmt != 0) {
                    // This marker's presence is the signal, so a single zero byte is enough as
                    // payload.
                    val hExclude = globalAllocCopy(ByteArray(1)) // single zero byte
                    if (hExclude != null && user32.SetClipboardData(excludeFmt, hExclude) == null) {
                        kernel32.GlobalFree(hExclude)
                    }
                }
                // True even when some markers failed, since the text itself is set.
                true
            } finally {
                // Always closes once opened, including on the early returns above, so the
                // clipboard is not left locked for other applications.
                user32.CloseClipboard()
            }
        }.getOrDefault(false)
    }

    private interface Kernel32Lib : Library {
        /**
         * Long maps to SIZE_T, which is pointer-sized on 64-bit Windows.
         */
        fun GlobalAlloc(uFlags: Int, dwBytes: Long): Pointer?

        fun GlobalLock(hMem: Pointer?): Pointer?

        fun GlobalUnlock(hMem: Pointer?): Boolean

        fun GlobalFree(hMem: Pointer?): Pointer?
    }

    private interface User32Lib : Library {
        fun OpenClipboard(hWndNewOwner: Pointer?): Boolean

        fun CloseClipboard(): Boolean

        fun EmptyClipboard(): Boolean

        fun SetClipboardData(uFormat: Int, hMem: Pointer?): Pointer?

        fun RegisterClipboardFormatW(lpszFormat: WString): Int
    }
}
