package com.talvotro.kipass.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import javax.imageio.ImageIO

/**
 * The one-time code import: the user pastes `otpauth://` lines or an authenticator's
 * `otpauth-migration://` export, or reads them from QR images; the import then opens the
 * new-database screen with the text as its pending "totp" import.
 */
@Composable
fun TotpImportScreen(
    pendingImport: MutableState<Triple<ByteArray, String, String?>?>,
    totpNewPaste: MutableState<Boolean>,
    creating: MutableState<Boolean>,
) {
    val text = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }

    fun loadQr() {
        // A cancelled dialog leaves the text and the error as they were.
        val file = chooseFile(tr("totp_load_qr")) ?: return
        // An unreadable image and an image without a QR code give the same error.
        val decoded = runCatching { ImageIO.read(file) }.getOrNull()?.let { QrEncoder.decode(it) }
        if (decoded.isNullOrBlank()) {
            error.value = tr("totp_qr_unreadable")
            return
        }
        text.value = text.value.trimEnd().let { if (it.isEmpty()) decoded else it + "\n" + decoded }
        error.value = null
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(tr("totp_paste_intro"))
        // Any edit clears the error, so it never outlives the text it was about.
        OutlinedTextField(
            text.value, { text.value = it; error.value = null },
            Modifier.fillMaxWidth().heightIn(min = 160.dp).testTag("totp-text"),
            label = { Text(tr("totp_paste")) },
        )
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("error")) }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedButton(onClick = { loadQr() }, modifier = Modifier.testTag("load-qr")) { Text(tr("totp_load_qr")) }
            // The import itself gets the same states, so it can report its own error here.
            TotpImportButton(text, pendingImport, totpNewPaste, creating, error)
        }
    }
}
