package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState

/**
 * Enrol a fresh FIDO2 credential on the
 * connected key; an empty name falls back to "kipass".
 * Returns the enrollment result.
 */
internal fun fido2EnrollAttempt(salt: ByteArray, name: MutableState<String>): Result<Fido2Ctap.Enrollment> =
    runCatching {
        // The relying party is fixed here, so it must match what later assertions pass in.
        Fido2Ctap.enroll("vault.example", salt, name.value.ifEmpty { "kipass" })
    }
