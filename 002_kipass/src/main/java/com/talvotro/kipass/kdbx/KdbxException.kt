package com.talvotro.kipass.kdbx

/**
 * Error for KDBX parsing/decryption.
 */
class KdbxException(message: String) : Exception(message)
