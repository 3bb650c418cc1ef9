package com.talvotro.kipass.kdbx

/** A binary attachment with its ref id. */
data class KdbxAttachment(
    val name: String,
    val ref: Int,
    val data: ByteArray,
) {
    /**
     * Size of the held bytes, which need not be the size the attachment had when written.
     */
    val byteCount get() = data.size
}
