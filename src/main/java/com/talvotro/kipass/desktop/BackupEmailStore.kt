package com.talvotro.kipass.desktop

import kotlin.math.max

/**
 * Lets the user name the backup recipient (their own address) once per database, so the
 * reminder can open their mail app pre-addressed. Stored in plain prefs, keyed per database
 * by a hash of its path.
 */
object BackupEmailStore {
    /**
     * String.hashCode can collide, so two different paths may share one stored address.
     */
    private fun key(path: String) = "bkupEmail_" + path.hashCode()

    fun get(path: String): String = Prefs.getString(key(path), "")

    fun set(path: String, addr: String) {
        // Stored trimmed, so get returns the address without surrounding spaces.
        Prefs.putString(key(path), addr.trim())
    }

    /** Files larger than 15 MB are reported as too big to email. */
    private const val LIMIT = 15 * 1024 * 1024

    fun tooBig(file: java.io.File): Boolean = file.length() > LIMIT

    /**
     * Integer division floors and is clamped to at least 1, e.g. a 512 KB file reports 1 and a 2.9
     * MB file reports 2.
     */
    fun sizeMB(file: java.io.File): Int = max(1, (file.length() / (1024 * 1024)).toInt())

    /**
     * Opens a new mail to [to] for sending [file]:
     *  - Linux: `xdg-email` attaches the file and pre-fills to/subject/body.
     *  - Otherwise (or if that fails): the file is revealed so it can be dragged onto the mail,
     *    and the default mail app is opened with subject and body; without one, the recipient
     *    is copied to the clipboard and the Gmail compose page is opened in the browser.
     * Returns false for an empty or unsafe recipient, or when nothing could be opened.
     */
    fun compose(file: java.io.File, to: String, subject: String, body: String): Boolean {
        val os = System.getProperty("os.name", "").lowercase()
        val addr = to.trim()
        if (addr.isEmpty()) return false
        // Guard the recipient against argument/URI smuggling: reject whitespace, '?', '&' and '#'.
        // A leading '-' (which xdg-email would parse as a flag) skips the Linux path below.
        if (addr.any { it.isWhitespace() || it == '?' || it == '&' || it == '#' }) return false
        // The "nix"/"nux" checks are loose matches; a leading '-' always falls through to the
        // desktop path.
        if ((os.contains("linux") || os.contains("nix") || os.contains("nux")) && !addr.startsWith("-")) {
            val attached = runCatching {
                val p = ProcessBuilder(
                    "xdg-email", "--subject", subject, "--body", body, "--attach", file.absolutePath, addr,
                ).redirectErrorStream(true).start()
                // Blocks until xdg-email exits; a non-zero exit or any exception falls back to
                // revealing the file.
                p.waitFor()
                p.exitValue() == 0
            }.getOrDefault(false)
            if (attached) return true
        }
        // macOS / Windows / fallback: open the auto-addressed mail AND reveal the file to drag.
        ShareUtil.reveal(file)
        val mail = runCatching {
            if (java.awt.Desktop.isDesktopSupported() &&
                java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.MAIL)
            ) {
                // The address goes into the URI unencoded; the character check above keeps it from
                // adding query parts.
                java.awt.Desktop.getDesktop().mail(
                    java.net.URI("mailto:$addr?subject=${enc(subject)}&body=${enc(body)}"),
                ); true
            } else false
        }.getOrDefault(false)
        if (mail) {
            return true
        }
        // No default mail handler: put the recipient on the clipboard and try the Gmail
        // compose page in the browser. The file is already revealed above to drag onto it.
        runCatching {
            // Clipboard failure is ignored so the browser fallback still runs.
            java.awt.Toolkit.getDefaultToolkit().systemClipboard
                .setContents(java.awt.datatransfer.StringSelection(to.trim()), null)
        }
        return runCatching {
            if (java.awt.Desktop.isDesktopSupported() &&
                java.awt.Desktop.getDesktop().isSupported(java.awt.Desktop.Action.BROWSE)
            ) {
                java.awt.Desktop.getDesktop().browse(
                    java.net.URI("https://mail.google.com/mail/?view=cm&fs=1&to=${enc(to.trim())}&su=${enc(subject)}&body=${enc(body)}"),
                ); true
            } else false
        }.getOrDefault(false)
    }

    /**
     * URLEncoder uses form encoding, turning spaces into '+'; they are rewritten as %20 for mailto
     * and URL queries.
     */
    private fun enc(s: String): String =
        java.net.URLEncoder.encode(s, "UTF-8").replace("+", "%20")
}
