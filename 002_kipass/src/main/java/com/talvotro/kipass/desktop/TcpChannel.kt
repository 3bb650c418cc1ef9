package com.talvotro.kipass.desktop

import java.io.BufferedInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A [LanSyncChannel] over a TCP socket, framed with a 4-byte big-endian length
 * prefix so each [send]/[receive] corresponds to exactly one record.
 */
class TcpChannel(private val socket: Socket) : LanSyncChannel {
    private val input = DataInputStream(BufferedInputStream(socket.getInputStream()))
    private val output: OutputStream = socket.getOutputStream()

    override suspend fun send(message: ByteArray) = withContext(Dispatchers.IO) {
        // The length is written high byte first, matching readInt on the receiving side; a 5-byte
        // message gives 00 00 00 05.
        val header = ByteArray(4).apply {
            val n = message.size
            this[0] = (n ushr 24).toByte()
            this[1] = (n ushr 16).toByte()
            this[2] = (n ushr 8).toByte()
            this[3] = n.toByte()
        }
        // Locking keeps header and body of one frame contiguous when several coroutines send at
        // once.
        synchronized(output) {
            output.write(header)
            output.write(message)
            output.flush()
        }
    }

    override suspend fun receive(): ByteArray = withContext(Dispatchers.IO) {
        val len = try {
            // Any read failure, including end of stream, surfaces as TRANSPORT_CLOSED rather than
            // the raw I/O exception.
            input.readInt()
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.TRANSPORT_CLOSED)
        }
        // A zero, negative or oversized length is treated as a closed transport, so a corrupt
        // prefix never allocates a huge buffer.
        if (len <= 0 || len > MAX_FRAME) throw LanSyncException(LanSyncException.Code.TRANSPORT_CLOSED)
        val buf = ByteArray(len)
        try {
            input.readFully(buf)
        } catch (e: Exception) {
            throw LanSyncException(LanSyncException.Code.TRANSPORT_CLOSED)
        }
        buf
    }

    fun close() {
        runCatching { socket.close() }
    }

    companion object {
        // Largest frame length accepted by receive.
        private const val MAX_FRAME = 64 * 1024 * 1024
    }
}
