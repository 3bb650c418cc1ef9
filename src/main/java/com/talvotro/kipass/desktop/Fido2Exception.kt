package com.talvotro.kipass.desktop

/**
 * This exception carries a message meant for the user, such as when no key is detected.
 */
class Fido2Exception(msg: String) : Exception(msg)
