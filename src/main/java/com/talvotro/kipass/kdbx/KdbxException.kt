/*
 * Declares an exception that carries only a message string, with no cause.
 */
package com.talvotro.kipass.kdbx

class KdbxException(message: String) : Exception(message)
