package com.talvotro.kipass.desktop

import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID

/**
 * Derives a database key from a Windows KeyCredentialManager credential, by shelling to a C#
 * helper compiled with the machine's own .NET Framework compiler against the OS WinRT winmd
 * assemblies and run directly. Off Windows, or when the helper's probe fails, reports
 * unavailable.
 */
object KeyCredentialStore {
    /**
     * Lazy, so the helper is compiled and probed at most once per process; a failed probe stays
     * false until restart.
     */
    val available: Boolean by lazy {
        if (!System.getProperty("os.name").orEmpty().lowercase().contains("win")) false
        else runBridge(listOf("probe"), null).lines().firstOrNull()?.trim() == "RESULT=OK"
    }

    /**
     * Has the helper sign [challenge] with the credential [keyName]; returns SHA-256 of the
     * signature, or null if anything failed.
     */
    fun deriveKey(keyName: String, challenge: ByteArray): ByteArray? {
        // The challenge goes to the helper's stdin as Base64 ASCII, so raw bytes never appear on
        // the command line.
        val out = runBridge(listOf("sign", keyName), Base64.getEncoder().encodeToString(challenge).toByteArray(Charsets.US_ASCII))
        val lines = out.lines()
        // The helper must print RESULT=OK on the first line and the Base64 signature on the
        // second; anything else yields null.
        if (lines.size < 2 || lines[0].trim() != "RESULT=OK") return null
        val sig = runCatching { Base64.getDecoder().decode(lines[1].trim()) }.getOrNull() ?: return null
        // Hashing gives a fixed 32-byte key whatever the signature length.
        return MessageDigest.getInstance("SHA-256").digest(sig)
    }

    /** Removes the credential [keyName] via the helper. */
    fun deleteKey(keyName: String) {
        // Output is ignored, so a failed delete is silent.
        runBridge(listOf("delete", keyName), null)
    }

    /**
     * Every failure, including a missing compiler, winmd files or resource, collapses to an empty
     * string, which callers read as failure.
     */
    private fun runBridge(args: List<String>, stdin: ByteArray?): String = runCatching {
        val windir = System.getenv("WINDIR") ?: "C:\\Windows"
        val csc = listOf("Framework64", "Framework")
            .map { java.io.File(windir, "Microsoft.NET\\$it\\v4.0.30319\\csc.exe") }
            .firstOrNull { it.isFile } ?: return@runCatching ""
        val fw = csc.parentFile
        val winmd = java.io.File(windir, "System32\\WinMetadata")
        val security = java.io.File(winmd, "Windows.Security.winmd")
        val foundation = java.io.File(winmd, "Windows.Foundation.winmd")
        if (!security.isFile || !foundation.isFile) return@runCatching ""

        val source = KeyCredentialStore::class.java.getResourceAsStream("/KeyCredentialBridge.cs")
            ?.use { it.readBytes() } ?: return@runCatching ""
        val dir = java.io.File(System.getProperty("user.home"), ".kipass").apply { mkdirs() }
        // A random tag keeps concurrent calls from overwriting each other's source or executable.
        val tag = UUID.randomUUID().toString().take(12)
        val src = java.io.File(dir, "KeyCredentialBridge-$tag.cs")
        val exe = java.io.File(dir, "KeyCredentialBridge-$tag.exe")
        try {
            src.writeBytes(source)

            // Compiler output is drained before waiting so a full pipe cannot block the compiler.
            ProcessBuilder(csc.absolutePath, "/nologo", "/target:exe", "/out:${exe.absolutePath}",
                "/reference:${security.absolutePath}", "/reference:${foundation.absolutePath}",
                "/reference:${java.io.File(fw, "System.Runtime.dll").absolutePath}",
                "/reference:${java.io.File(fw, "System.Runtime.InteropServices.WindowsRuntime.dll").absolutePath}",
                src.absolutePath)
                .redirectErrorStream(true).start().also { it.inputStream.readBytes(); it.waitFor() }
            if (!exe.isFile) return@runCatching ""

            val proc = ProcessBuilder(listOf(exe.absolutePath) + args).redirectErrorStream(true).start()
            // Stdin is always closed, so the helper sees end of input even with nothing to read.
            if (stdin != null) proc.outputStream.use { it.write(stdin) } else proc.outputStream.close()
            val text = proc.inputStream.bufferedReader().readText()
            proc.waitFor()
            text
        } finally {
            // Both temporary files are removed even when compilation or the run throws.
            runCatching { src.delete() }
            runCatching { exe.delete() }
        }
    }.getOrDefault("")
}
