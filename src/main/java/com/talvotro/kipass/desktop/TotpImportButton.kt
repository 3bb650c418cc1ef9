package com.talvotro.kipass.desktop

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Importa o texto TOTP: guarda os bytes em pendingImport com o formato "totp" (sem senha),
// fecha a colagem, abre a criação de base nova e limpa o erro.
@Composable
internal fun TotpImportButton(
    totpText: MutableState<String>,
    pendingImport: MutableState<Triple<ByteArray, String, String?>?>,
    totpNewPaste: MutableState<Boolean>,
    creating: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    // Import stays disabled for blank text. A null third element marks the import as needing no
    // password.
    TextButton(
        onClick = {
            val bytes = totpTextValue(totpText).toByteArray(Charsets.UTF_8)
            setPendingImport(pendingImport, Triple(bytes, "totp", null))
            setTotpNewPaste(totpNewPaste, false)
            setCreating(creating, true)
            setError(error, null)
        },
        enabled = totpTextValue(totpText).isNotBlank(),
    ) {
        // Closing the paste view and opening creation together makes the pending bytes be consumed
        // by the new-database flow.
        totpButtonLabel()
    }
}
