package com.talvotro.kipass.desktop

import java.io.File
import java.util.UUID

/**
 * Gate de presença do Windows (Windows Hello): serve apenas de "prompt de
 * presença" para liberar o segredo guardado do vault.
 *
 * Usa a API WinRT (UserConsentVerifier) num PROCESSO FILHO compilado sob
 * demanda pelo csc.exe do próprio .NET Framework (em
 * Framework64\v4.0.30319 ou Framework\v4.0.30319), referenciando os winmd de
 * System32\WinMetadata. O helper sinaliza sucesso com "RESULT=OK".
 */
object WindowsHello {
    /** Disponibilidade avaliada uma única vez e mantida em cache; [checkNow] não a altera. */
    val available: Boolean by lazy { checkNow() }

    /** Avalia AGORA (sem cachear). Use só para refresh sob demanda. */
    fun checkNow(): Boolean = runCatching {
        // With no arguments the helper only reports whether Windows Hello can be used, and any
        // failure counts as unavailable.
        runHelper(listOf()).contains("RESULT=OK")
    }.getOrDefault(false)

    /** Pede o prompt de presença ao usuário. true só se confirmado com Windows Hello. */
    fun requestConsent(reason: String): Boolean = runCatching {
        // Quotes and line breaks become spaces so the reason reaches the helper as one single-line
        // argument.
        val safe = reason.replace("\"", " ").replace("\r", " ").replace("\n", " ")
        runHelper(listOf("verify", safe)).contains("RESULT=OK")
    }.getOrDefault(false)

    private fun runHelper(args: List<String>): String = runCatching {
        val win = System.getenv("WINDIR") ?: "C:\\Windows"
        val csc = sequenceOf("Framework64", "Framework")
            .map { File(win, "Microsoft.NET\\$it\\v4.0.30319\\csc.exe") }
            .firstOrNull { it.isFile } ?: return@runCatching ""
        val fw = csc.parentFile
        val winmd = File(win, "System32\\WinMetadata")
        val security = File(winmd, "Windows.Security.winmd")
        val foundation = File(winmd, "Windows.Foundation.winmd")
        if (!security.isFile || !foundation.isFile) return@runCatching ""

        val srcBytes = WindowsHello::class.java.getResourceAsStream("/HelloBridge.cs")?.use { it.readBytes() }
            ?: return@runCatching ""

        val dir = File(System.getProperty("user.home"), ".kipass").apply { mkdirs() }
        // A random tag per call keeps concurrent calls from overwriting each other's source or
        // executable.
        val tag = UUID.randomUUID().toString().take(12)
        val src = File(dir, "HelloBridge-$tag.cs")
        val out = File(dir, "HelloBridge-$tag.exe")
        try {
            src.writeBytes(srcBytes)
            val cp = ProcessBuilder(
                listOf(
                    csc.absolutePath, "/nologo", "/target:exe", "/out:${out.absolutePath}",
                    "/reference:${security.absolutePath}",
                    "/reference:${foundation.absolutePath}",
                    "/reference:${File(fw, "System.Runtime.dll").absolutePath}",
                    "/reference:${File(fw, "System.Runtime.InteropServices.WindowsRuntime.dll").absolutePath}",
                    src.absolutePath,
                ),
            ).redirectErrorStream(true).start()
            // Draining the compiler output before waiting keeps csc from blocking on a full pipe.
            // Errors are merged in and discarded.
            cp.inputStream.readBytes()
            cp.waitFor()
            // A compile failure shows up only as a missing executable.
            if (!out.isFile) return@runCatching ""

            val rp = ProcessBuilder(listOf(out.absolutePath) + args).redirectErrorStream(true).start()
            val text = rp.inputStream.bufferedReader().readText()
            rp.waitFor()
            text
        } finally {
            // The helper is rebuilt on every call because both files are deleted here, even after
            // a failure.
            runCatching { src.delete() }
            runCatching { out.delete() }
        }
    }.getOrDefault("")
}
