package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.ComposeDialog
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogWindow
import java.awt.Dialog
import java.awt.Dimension
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.net.URL
import javax.swing.WindowConstants
import kotlinx.coroutines.CompletableDeferred

/** A WebDAV server whose certificate no longer matches its pin, awaiting the user's answer. */
data class WebDavCertificateChange(val host: String, val port: Int)

/**
 * The WebDAV side of [SftpTofu]: a [WebDavCertificateChangedException] is published through
 * [pending] and [resolve] answers it. Trusting forgets the old pin ([WebDavTofu.forget]: the
 * preferences and [WebDavPinAnchor]) and tries once more, which pins the certificate now shown.
 */
object WebDavTrust {
    /**
     * Compose state, so setting it shows or hides the WebDAV question in [RemoteTrustDialogs];
     * only [withConfirmation] and [resolve] change it.
     */
    var pending: WebDavCertificateChange? by mutableStateOf(null)
        private set

    /**
     * The answer the suspended [withConfirmation] waits on. It is null while no question is open.
     */
    private var decision: CompletableDeferred<Boolean>? = null

    /**
     * Completes the waiting attempt with [trust] and clears the question, which removes its
     * window. With no question open it only clears.
     */
    fun resolve(trust: Boolean) {
        decision?.complete(trust)
        decision = null
        pending = null
    }

    /**
     * Runs [attempt]. If the certificate no longer matches its pin, it asks the user, then either
     * rethrows or forgets the pin and runs [attempt] once more. That second run is not wrapped, so
     * a further mismatch goes to the caller.
     */
    suspend fun <T> withConfirmation(url: String, attempt: suspend () -> T): T = try {
        attempt()
    } catch (e: WebDavCertificateChangedException) {
        // The host and port must match how the pin was stored, so the URL is parsed from its
        // trimmed ASCII form, as [WebDavStaged.asciiUrl] gives it.
        val u = URL(WebDavStaged.asciiUrl(url.trim()))
        val port = if (u.port == -1) 443 else u.port
        val deferred = CompletableDeferred<Boolean>()
        decision = deferred
        pending = WebDavCertificateChange(u.host, port)
        // A "no" rethrows the original exception, so the caller sees the same failure as without
        // the question.
        if (!deferred.await()) throw e
        // The old pin must be forgotten before the retry; otherwise the retry would fail the same
        // way.
        WebDavTofu.forget(u.host, port)
        attempt()
    }
}

/**
 * The pending server trust question, if any: an SFTP host key seen for the first time
 * ([SftpTofu.pending]) or changed ([SftpTofu.changed]), or a changed WebDAV certificate
 * ([WebDavTrust.pending]). Each shows in a
 * window of its own, outside any other dialog, and the close box answers no. Place it once, in the
 * `application` block.
 */
@Composable
fun RemoteTrustDialogs() {
    // Each question that is pending gets its own window, so up to three can be open at once. Each
    // one leaves when its state goes back to null.
    SftpTofu.pending?.let { p ->
        TrustDialog(
            tr("sftp_hostkey_title"), trf("sftp_hostkey_text", "${p.host}:${p.port}", p.fingerprint),
            tr("sftp_hostkey_trust"), SftpTofu::resolve,
        )
    }
    // Here the host key has changed. Trusting means forgetting the old key, so this dialog shows
    // the error with the forget text and button.
    SftpTofu.changed?.let { hostPort ->
        TrustDialog(
            tr("sftp_hostkey_changed_title"),
            tr("sftp_hostkey_changed_error") + "\n\n" + trf("sftp_hostkey_forget_text", hostPort),
            tr("sftp_hostkey_forget"), SftpTofu::resolve,
        )
    }
    // A WebDAV certificate is only asked about when it has changed; a first sight is pinned
    // without a question.
    WebDavTrust.pending?.let { p ->
        TrustDialog(
            tr("webdav_cert_title"),
            tr("webdav_cert_changed_error") + "\n\n" + trf("webdav_cert_text", "${p.host}:${p.port}"),
            tr("webdav_cert_trust"), WebDavTrust::resolve,
        )
    }
}

/**
 * A standalone answer window. Trust answers true; Cancel and the close box answer false. The
 * window goes away when the caller clears its pending state.
 */
@Composable
private fun TrustDialog(title: String, text: String, trustLabel: String, answer: (Boolean) -> Unit) {
    DialogWindow(
        create = {
            // No owner: a dialog already open over the window (the open screen) does not block it.
            ComposeDialog(null, Dialog.ModalityType.MODELESS).apply {
                this.title = title
                // The size is fixed at 600×360. Long text scrolls inside it.
                size = Dimension(600, 360)
                // A null argument centres the window on the screen, since it has no owner to
                // centre on.
                setLocationRelativeTo(null)
                // Kept on top so that, without an owner, it is not hidden behind the main window.
                isAlwaysOnTop = true
                // Closing does not dispose the window itself. The listener below turns the close
                // box into a "no", and disposal follows when the question is cleared.
                defaultCloseOperation = WindowConstants.DO_NOTHING_ON_CLOSE
                addWindowListener(object : WindowAdapter() {
                    override fun windowClosing(e: WindowEvent) = answer(false)
                })
            }
        },
        dispose = ComposeDialog::dispose,
    ) {
        // A window of its own, so it takes the app's appearance and accent itself.
        val dark = when (ThemeState.appearance) { "dark" -> true; "light" -> false; else -> isSystemDark() }
        // This window sits outside the app's theme, so it builds its own scheme. "system" follows
        // [isSystemDark].
        val base = if (dark) darkColorScheme() else lightColorScheme()
        // A chosen accent replaces both primary and secondary; null keeps the stock palette.
        val scheme = ThemeState.accent?.let { base.copy(primary = it, secondary = it) } ?: base
        MaterialTheme(colorScheme = scheme) { Surface(Modifier.fillMaxSize()) {
            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                Text(title, style = MaterialTheme.typography.titleLarge)
                // The weight gives the text whatever height the buttons leave free, so the buttons
                // stay visible however long the text is.
                Text(
                    text, Modifier.weight(1f).verticalScroll(rememberScrollState()).testTag("trust-text"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(onClick = { answer(true) }, Modifier.testTag("trust")) { Text(trustLabel) }
                    OutlinedButton(onClick = { answer(false) }, Modifier.testTag("distrust")) { Text(tr("cancel")) }
                }
            }
        } }
    }
}
