package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * Minimal CoreGraphics binding (JNA) — just the keyboard-event calls needed
 * to type an arbitrary string into the focused window.
 */
internal object MacCGEventLib {
    /**
     * Loaded on first use, so non-Mac hosts never touch CoreGraphics unless typing is attempted.
     */
    val lib: CG by lazy { Native.load("CoreGraphics", CG::class.java) }

    interface CG : Library {
        /**
         * A null result means the event could not be created; callers must check before posting.
         */
        fun CGEventCreateKeyboardEvent(
            source: Pointer?, virtualKey: Int, keyDown: Boolean
        ): Pointer?

        fun CGEventKeyboardSetUnicodeString(
            event: Pointer, stringLength: Int, unicodeString: CharArray
        )

        fun CGEventPost(tapLocation: Int, event: Pointer)

        /**
         * Each created event must be released after posting or it leaks.
         */
        fun CFRelease(cf: Pointer)
    }
}
