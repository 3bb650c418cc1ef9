/*
 * Performs a FIDO2 assertion for a stored factor, wrapping exceptions in Result.
 */
package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.FIDO2Factor

internal fun fido2AssertAttempt(f: FIDO2Factor): Result<ByteArray> =
    runCatching { Fido2Ctap.assert(f.relyingParty, f.credentialID, f.salt) }
