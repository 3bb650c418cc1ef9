package com.talvotro.kipass.desktop

/**
 * The message is the code name, so callers can branch on code.
 */
class LanSyncException(val code: Code) : Exception(code.name) {
    enum class Code {
        CANCELLED,
        SAS_MISMATCH,
        BASE_MISMATCH,
        HANDSHAKE_FAILED,
        TRANSPORT_CLOSED,
    }
}
