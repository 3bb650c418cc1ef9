package com.talvotro.kipass.desktop

import java.io.File
import java.util.Locale

/**
 * Registers, once, a per-user .kdbx file association pointing at the launcher given by the
 * `jpackage.app-path` property. Windows and Linux are supported; other systems are skipped.
 * A marker file records a successful registration so it is not repeated.
 */
object FileAssociation {
    // Written after a successful registration; registration is skipped while it exists.
    private val marker by lazy {
        // A missing os.name yields an empty string, which matches no branch, so the marker goes
        // under the home directory.
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val dir =
            if (os.contains("win")) {
                File(System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"), "Kipass")
            } else {
                File(System.getProperty("user.home"), ".kipass")
            }
        // The marker directory is created up front so the later writeText does not fail for a
        // missing parent.
        dir.mkdirs()
        File(dir, ".kdbx-assoc-v2")
    }

    fun registerOnce() {
        try {
            if (marker.exists()) return
            // Without the launcher path (not running as a packaged app) there is nothing to
            // register, and no marker is written, so a later packaged run still registers.
            val appPath = System.getProperty("jpackage.app-path") ?: return
            val os = System.getProperty("os.name")?.lowercase() ?: ""
            val ok =
                when {
                    os.contains("win") -> registerWindows(appPath)
                    os.contains("nux") || os.contains("nix") -> registerLinux(appPath)
                    else -> false
                }
            // The marker is written only after a platform branch reports success; an unsupported
            // system leaves no marker and is checked again on every call.
            if (ok) marker.writeText("1")
        } catch (_: Throwable) {
        }
    }

    // No-admin, per-user: writes the ProgID and its open command under HKCU with `reg add`.
    private fun registerWindows(exe: String): Boolean {
        val progId = "Kipass.Database"
        reg("add", """HKCU\Software\Classes\.kdbx""", "/ve", "/d", progId, "/f")
        reg("add", """HKCU\Software\Classes\$progId""", "/ve", "/d", "KeePass Database", "/f")
        reg("add", """HKCU\Software\Classes\$progId\DefaultIcon""", "/ve", "/d", "\"" + exe + "\",0", "/f")
        // The launcher path and %1 are quoted separately so paths with spaces reach the app as one
        // argument.
        reg("add", """HKCU\Software\Classes\$progId\shell\open\command""", "/ve", "/d", """"$exe" "%1"""", "/f")
        // The exit codes of the reg calls are ignored, so this reports success even if a key was
        // not written.
        return true
    }

    private fun registerLinux(exe: String): Boolean {
        val home = System.getProperty("user.home")
        val mime = "application/x-keepass2"
        val mimeDir = File("$home/.local/share/mime/packages").apply { mkdirs() }
        File(mimeDir, "kipass-kdbx.xml").writeText(
            """
            |<?xml version="1.0" encoding="UTF-8"?>
            |<mime-info xmlns="http://www.freedesktop.org/standards/shared-mime-info">
            |  <mime-type type="$mime">
            |    <comment>KeePass 2 database</comment>
            |    <glob pattern="*.kdbx"/>
            |  </mime-type>
            |</mime-info>
            """.trimMargin(),
        )
        // The icon is looked for two directories above the launcher; if it is not a file, the icon
        // name "kipass" is used instead.
        val iconFile = File(File(exe).parentFile?.parentFile, "lib/Kipass.png")
        val icon = if (iconFile.isFile) iconFile.absolutePath else "kipass"
        val appsDir = File("$home/.local/share/applications").apply { mkdirs() }
        File(appsDir, "kipass.desktop").writeText(
            """
            |[Desktop Entry]
            |Type=Application
            |Name=Kipass
            |Exec="$exe" %f
            |Icon=$icon
            |Terminal=false
            |NoDisplay=true
            |Categories=Utility;
            |MimeType=$mime;
            |""".trimMargin(),
        )
        // The MIME and desktop caches are rebuilt so the new type and entry take effect; a missing
        // tool yields null and is ignored.
        exec("update-mime-database", "$home/.local/share/mime")
        exec("update-desktop-database", appsDir.absolutePath)
        exec("xdg-mime", "default", "kipass.desktop", mime)
        return true
    }

    private fun reg(vararg args: String): Boolean = try {
        ProcessBuilder(listOf("reg") + args).start().waitFor() == 0
    } catch (_: Throwable) {
        false
    }

    private fun exec(vararg cmd: String): Int? = try {
        ProcessBuilder(*cmd).start().waitFor()
    } catch (_: Throwable) {
        null
    }
}
