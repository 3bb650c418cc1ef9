package com.talvotro.kipass.desktop

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure

/**
 * Best-effort hardening of this process against inspection by other processes: on Linux the process is made
 * non-dumpable, on macOS debugger attachment is denied and core dumps are disabled. Failures are ignored.
 */
object ProcessHardening {

    /**
     * Each step runs in runCatching, so a missing libc or a failed call never stops startup; on
     * other systems nothing is done.
     */
    fun apply() {
        val os = System.getProperty("os.name").orEmpty().lowercase()
        when {
            os.contains("linux") -> runCatching { hardenLinux() }
            os.contains("mac") -> runCatching { hardenMac() }
        }
    }

    /**
     * Linux only. PR_SET_DUMPABLE(0) clears the dumpable flag, blocking same-user ptrace attach and core dumps.
     */
    private fun hardenLinux() {
        val PR_SET_DUMPABLE = 4
        // The return codes are not checked, so a call that is refused leaves the process unchanged
        // and gives no sign.
        Native.load("c", LibC::class.java).prctl(PR_SET_DUMPABLE, 0L, 0L, 0L, 0L)
    }

    private interface LibC : Library {
        fun prctl(option: Int, arg2: Long, arg3: Long, arg4: Long, arg5: Long): Int
    }

    /** macOS only. PT_DENY_ATTACH(31) refuses debugger attachment; RLIMIT_CORE=0 stops core dumps. */
    private fun hardenMac() {
        val PT_DENY_ATTACH = 31
        val RLIMIT_CORE = 4
        val lib = Native.load("c", LibC2::class.java)
        lib.ptrace(PT_DENY_ATTACH, 0, 0L, 0L)
        // With both the soft and the hard limit at zero, the soft limit cannot be raised again
        // without privilege.
        lib.setrlimit(RLIMIT_CORE, RLimit(0L, 0L))
    }

    private interface LibC2 : Library {
        fun ptrace(request: Int, pid: Int, addr: Long, data: Long): Int
        fun setrlimit(resource: Int, rlp: RLimit): Int
    }

    /**
     * JNA needs the field order to match the C struct rlimit, current limit first and then the
     * maximum.
     */
    @Structure.FieldOrder("rlimCur", "rlimMax")
    open class RLimit(
        @JvmField var rlimCur: Long = 0,
        @JvmField var rlimMax: Long = 0,
    ) : Structure()
}
