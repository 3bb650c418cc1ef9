/*
 * Frames byte messages over one socket: send writes a four-byte big-endian length, then the
 * payload, and receive reads that header, then exactly that many bytes. Both run on the IO
 * dispatcher, and any read failure or bad length surfaces as a TRANSPORT_CLOSED error.
 */
package com.talvotro.kipass.desktop

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * [LanSyncChannel] over a [Socket] with **4-byte big-endian length prefixes**. Each `send` writes one
 * frame; each `receive` reads exactly one frame.
 *
 * Framing runs on [Dispatchers.IO] so blocking socket I/O never pins the caller's dispatcher.
 */
internal class TcpChannel(private val socket: Socket) : LanSyncChannel {

    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output: OutputStream = socket.getOutputStream()

    override suspend fun send(message: ByteArray) = withContext(Dispatchers.IO) {
        val header = ByteArray(4)
        val len = message.size
        // A 300-byte message gets the header 00 00 01 2C.
        header[0] = (len ushr 24).toByte()
        header[1] = (len ushr 16).toByte()
        header[2] = (len ushr 8).toByte()
        header[3] = len.toByte()
        // The lock keeps one frame's header and body together when sends overlap.
        synchronized(output) {
            output.write(header)
            output.write(message)
            output.flush()
        }
    }

    override suspend fun receive(): ByteArray = withContext(Dispatchers.IO) {
        val len = try {
            input.readInt()
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.TRANSPORT_CLOSED)
        }
        // A length of zero or above 64 MiB is rejected before the buffer is allocated.
        if (len <= 0 || len > MAX_FRAME) throw LanSyncException(LanSyncException.Code.TRANSPORT_CLOSED)
        val buf = ByteArray(len)
        try {
            input.readFully(buf)
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.TRANSPORT_CLOSED)
        }
        buf
    }

    /**
     * Close errors are ignored, and a receive blocked on this socket then fails with
     * TRANSPORT_CLOSED.
     */
    fun close() { runCatching { socket.close() } }

    companion object {
        private const val MAX_FRAME = 64 * 1024 * 1024
    }
}
