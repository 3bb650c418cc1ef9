package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import java.awt.Desktop
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.net.URI
import java.net.URLEncoder

/**
 * The tray's "copy TOTP" ([TrayBridge.copyTotp]) for [e] of the base [db]: copies its current TOTP
 * code, cleared after [Prefs.clipboardClearSeconds]. False when [e] has no TOTP secret.
 */
internal fun copyTotpCode(e: KdbxEntry, db: KdbxDatabase? = null): Boolean {
    // An empty code means no TOTP secret; the clipboard is then left untouched.
    val code = totpCodeOf(e).ifEmpty { return false }
    SecretClipboard.copy(code, db, e)
    return true
}

/**
 * The tray's "Recommend Kipass" ([TrayBridge.recommend]): a message recommending the program to
 * someone, opened in the mail program when the system has one, else put on the clipboard to paste
 * anywhere.
 */
internal fun recommendKipass() {
    val subject = tr("recommend_subject")
    val body = tr("recommend_body")
    // URLEncoder encodes a space as "+", which a mailto link would keep as a plus sign: "a b"
    // becomes "a+b", then "a%20b". A typed "+" is already "%2B", so it is not changed.
    fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8).replace("+", "%20")
    val mailed = runCatching {
        // A system without a mail action fails here on purpose, so the message goes to the
        // clipboard instead.
        check(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL))
        Desktop.getDesktop().mail(URI("mailto:?subject=${enc(subject)}&body=${enc(body)}"))
    }.isSuccess
    // Subject, a blank line, then the body.
    if (!mailed) Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection("$subject\n\n$body"), null)
}
