package com.talvotro.kipass.desktop

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// The small state reads and writes TotpImportButton is built from.

internal fun totpTextValue(totpText: MutableState<String>): String = totpText.value

/**
 * Null clears the pending import; any other value replaces all three parts together.
 */
internal fun setPendingImport(
    pendingImport: MutableState<Triple<ByteArray, String, String?>?>,
    value: Triple<ByteArray, String, String?>?,
) {
    pendingImport.value = value
}

internal fun setTotpNewPaste(totpNewPaste: MutableState<Boolean>, value: Boolean) {
    totpNewPaste.value = value
}

internal fun setCreating(creating: MutableState<Boolean>, value: Boolean) {
    creating.value = value
}

internal fun setError(error: MutableState<String?>, value: String?) {
    error.value = value
}

@Composable
internal fun totpButtonLabel() {
    Text(tr("totp_import"))
}
