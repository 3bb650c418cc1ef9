package com.talvotro.kipass.kdbx

/**
 * Credentials for unlocking a database: an optional password, key file
 * contents, challenge-response output and FIDO2 secret, all passed in
 * as in-memory values.
 */
class KdbxCredentials(
    val password: CharArray?,
    val keyFileData: ByteArray? = null,
    /** Challenge-response output from a hardware key. */
    val yubiKeyResponse: ByteArray? = null,
    /** FIDO2 hmac-secret output. */
    val fido2Secret: ByteArray? = null,
) {
    /**
     * Keeps the password and key material out of logs and string interpolation.
     */
    override fun toString(): String = "KdbxCredentials(redacted)"

    /** Best-effort zero of the password chars. */
    fun wipe() {
        // Only the password is cleared. The key file, hardware response and FIDO2 byte arrays are
        // left as they are.
        password?.fill('\u0000')
    }
}
