package com.talvotro.kipass.kdbx

/** One entry field: key, value and whether it is protected. */
data class KdbxField(val key: String, val value: String, val isProtected: Boolean)
