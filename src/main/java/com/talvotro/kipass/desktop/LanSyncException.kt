package com.talvotro.kipass.desktop

/**
 * A LAN-sync failure carrying a stable [code]; the exception message is the code's name.
 */
class LanSyncException(val code: Code) : Exception(code.name) {
    /**
     * The names are the exception message, so renaming a constant changes that text.
     */
    enum class Code {
        CANCELLED,
        SAS_MISMATCH,
        BASE_MISMATCH,
        HANDSHAKE_FAILED,
        TRANSPORT_CLOSED,
    }
}
