package com.talvotro.kipass.kdbx

/**
 * A FIDO2 / hmac-secret factor: an opaque [credentialID] identifying the credential, a [salt],
 * and the [relyingParty] it was registered against.
 */
data class FIDO2Factor(
    val credentialID: ByteArray,
    val salt: ByteArray,
    val relyingParty: String,
)
