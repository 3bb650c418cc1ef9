package com.talvotro.kipass.kdbx

/**
 * A field whose value changed on both sides to different things.
 */
data class FieldConflict(val entry: String, val key: String, val mine: String, val other: String)
