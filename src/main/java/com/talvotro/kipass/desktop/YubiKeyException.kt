package com.talvotro.kipass.desktop

/**
 * Carries only a message, with no cause attached.
 */
class YubiKeyException(msg: String) : Exception(msg)
