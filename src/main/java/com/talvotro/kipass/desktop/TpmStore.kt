package com.talvotro.kipass.desktop

import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * TPM-bound encryption keys via the Windows Platform Crypto Provider.
 * The wrap/unwrap operations are delegated to a small C# helper (TpmBridge.cs) that is
 * compiled from a resource into ~/.kipass and run as an out-of-process command.
 */
object TpmStore {

    /** True when the OS is Windows AND our bridge answers the probe with RESULT=OK.
     *  Probed once: os.name gate first, then one bridge run. */
    val available: Boolean by lazy {
        val os = System.getProperty("os.name") ?: ""
        // The && short-circuits, so the bridge is only compiled on Windows, and lazy makes this
        // happen at most once.
        os.lowercase().contains("win") && runBridge(listOf("probe"), null).lines().firstOrNull()?.trim() == "RESULT=OK"
    }

    /** Wrap [plain] under the TPM-bound crypto key named [keyName].
     *  Returns the wrapped bytes, or null on any failure. */
    fun wrap(keyName: String, plain: ByteArray): ByteArray? =
        decodeResult(runBridge(listOf("wrap", keyName), plain))

    /** Unwrap previously-wrapped bytes with the key [keyName]; null on failure. */
    fun unwrap(keyName: String, wrapped: ByteArray): ByteArray? =
        decodeResult(
            runBridge(listOf("unwrap", keyName), Base64.getEncoder().encodeToString(wrapped).toByteArray(Charsets.US_ASCII)),
        )

    /** Deletes the named crypto key. Best-effort. */
    fun deleteKey(keyName: String) {
        // The bridge output is ignored, so failure is silent.
        runBridge(listOf("delete", keyName), null)
    }

    // output: "RESULT=OK" on the first line, the base64 payload on the second
    private fun decodeResult(out: String): ByteArray? {
        val lines = out.lines()
        if (lines.size < 2 || lines[0].trim() != "RESULT=OK") return null
        // Malformed base64 throws, which becomes null here.
        return runCatching { Base64.getDecoder().decode(lines[1].trim()) }.getOrNull()
    }

    // compiles the TpmBridge exe from the embedded .cs, then runs
    //   TpmBridge.exe <args…>  (+ optional stdin)
    // and returns its stdout. EVERY failure collapses to an empty string in one place.
    private fun runBridge(args: List<String>, stdin: ByteArray?): String = runCatching {
        val win      = System.getenv("WINDIR") ?: "C:\\Windows"
        // Framework64 is tried before Framework.
        val csc      = listOf("Framework64", "Framework").map { File(win, "Microsoft.NET\\$it\\v4.0.30319\\csc.exe") }
            .firstOrNull { it.isFile } ?: return@runCatching ""                    // no .NET Framework compiler → no TPM bridge
        val fw       = csc.parentFile
        val bridgeCs = TpmStore::class.java.getResourceAsStream("/TpmBridge.cs")?.use { it.readBytes() }
            ?: return@runCatching ""

        // compile the bridge under a random name in ~/.kipass; source and exe are removed afterwards
        val dir = File(System.getProperty("user.home"), ".kipass")
            .also { it.mkdirs() }
        // A fresh name per call keeps concurrent calls from overwriting each other's source or
        // exe.
        val tag = UUID.randomUUID().toString().take(12)
        val src = File(dir, "TpmBridge-$tag.cs")
        val out = File(dir, "TpmBridge-$tag.exe")
        try {
            src.writeBytes(bridgeCs)
            val systemCore = File(fw, "System.Core.dll").absolutePath
            val comp = ProcessBuilder(csc.absolutePath, "/nologo", "/target:exe", "/out:${out.absolutePath}", "/reference:$systemCore", src.absolutePath).redirectErrorStream(true).start()
            // Compiler output is drained before waiting for the same reason; success is judged by
            // the exe existing, not by the exit code.
            comp.inputStream.readBytes(); comp.waitFor()
            if (!out.isFile) return@runCatching ""

            val p = ProcessBuilder(listOf(out.absolutePath) + args).redirectErrorStream(true).start()
            stdin?.let { p.outputStream.write(it) }
            // Closing stdin even when there is no payload signals end of input, so the bridge
            // never waits for more.
            p.outputStream.close()
            // All of stdout is read before waitFor so a full pipe cannot stall the child; stderr
            // is merged in, so error text breaks the RESULT=OK check.
            val o = p.inputStream.bufferedReader().readText(); p.waitFor()
            o
        } finally {
            // In finally so both files go on every path, early returns included; each delete is
            // wrapped so a failed delete cannot replace the result.
            runCatching { src.delete() }
            runCatching { out.delete() }
        }
    }.getOrDefault("")
}
