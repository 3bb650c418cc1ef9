package com.talvotro.kipass.desktop

/** A sync peer link: send/receive messages of bytes. */
interface LanSyncChannel {
    /**
     * Implementations deliver each message as one whole byte array.
     */
    suspend fun send(message: ByteArray)
    suspend fun receive(): ByteArray
}
