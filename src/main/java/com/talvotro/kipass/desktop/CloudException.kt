package com.talvotro.kipass.desktop

/** A cloud-connector error with a user-displayable message. */
class CloudException(val kind: Kind, message: String) : Exception(message) {
    /**
     * Kind lets callers branch on the cause without parsing the message.
     */
    enum class Kind { NOT_CONFIGURED, NOT_SIGNED_IN, HTTP, DECODING, TOKEN_REFRESH_FAILED, CANCELLED }
}
