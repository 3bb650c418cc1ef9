package com.talvotro.kipass.desktop

import java.io.File
import java.io.RandomAccessFile
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.SocketChannel

/**
 * Native Kotlin SSH agent client.
 *
 * Linux/macOS: Unix domain socket via UnixDomainSocketAddress (no native deps).
 * Windows:    named pipe (\\.\pipe\openssh-ssh-agent) via RandomAccessFile.
 *
 *   - [add] sends SSH_AGENTC_ADD_IDENTITY and remembers the public key blob.
 *   - [remove] sends SSH_AGENTC_REMOVE_IDENTITY for a single key.
 *   - [removeAll] removes every key added through this client.
 *
 * Frame: [length:4 BE][msgcode:1][payload].
 *
 * UnixDomainSocketAddress requires JDK 16+.
 */
object SSHAgentClient {

    enum class ErrorCode { NO_SOCKET, CONNECT_FAILED, IO_FAILED, REFUSED, UNSUPPORTED }

    class AgentException(val err: ErrorCode) : Exception(err.name)

    private const val ADD_IDENTITY        = 17
    private const val REMOVE_IDENTITY     = 18
    private const val AGENT_SUCCESS        = 6
    private const val WINDOWS_PIPE = """\\.\pipe\openssh-ssh-agent"""

    // Public key blobs added through this client, so removeAll can remove them again.
    private val loadedBlobs = mutableListOf<ByteArray>()

    // ── Platform / path detection ─────────────────────────────────────────────

    private fun isWindows(): Boolean =
        System.getProperty("os.name")?.lowercase()?.contains("win") == true

    private fun getSocketPath(): String? {
        val fromEnv = System.getenv("SSH_AUTH_SOCK")?.takeIf { it.isNotBlank() }
        return fromEnv
    }

    fun isAgentAvailable(): Boolean {
        return if (isWindows()) {
            // On Windows availability is probed by actually opening the pipe, since a named pipe
            // cannot be checked with File.exists.
            runCatching { connect().close(); true }.getOrDefault(false)
        } else {
            // Only existence of the path is checked here; connect can still fail with
            // CONNECT_FAILED.
            getSocketPath()?.let { File(it).exists() } ?: false
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    fun add(key: SSHKey) {
        val w = SSHWireWriter()
        w.writeByte(ADD_IDENTITY)
        w.writeRaw(key.addIdentityPayload)
        send(w.data)

        // Blobs are compared by content, so adding the same key twice keeps one entry and
        // removeAll sends one removal for it.
        if (loadedBlobs.none { it.contentEquals(key.publicKeyBlob) }) {
            loadedBlobs.add(key.publicKeyBlob)
        }
    }

    fun remove(key: SSHKey) {
        val w = SSHWireWriter()
        w.writeByte(REMOVE_IDENTITY)
        w.writeData(key.publicKeyBlob)
        send(w.data)
        // The blob is dropped from the list only after send succeeds; a refused or failed removal
        // leaves it for removeAll to retry.
        loadedBlobs.removeAll { it.contentEquals(key.publicKeyBlob) }
    }

    fun removeAll() {
        if (loadedBlobs.isEmpty()) return
        for (blob in loadedBlobs) {
            val w = SSHWireWriter()
            w.writeByte(REMOVE_IDENTITY)
            w.writeData(blob)
            // Each removal is attempted independently and failures are swallowed, so one
            // unreachable or refusing agent call cannot stop the rest.
            runCatching { send(w.data) }
        }
        // The list is cleared even if some removals failed, so those keys are no longer tracked.
        loadedBlobs.clear()
    }

    // ── Wire I/O ──────────────────────────────────────────────────────────────

    private fun send(payload: ByteArray) {
        // Each request opens its own connection and closes it after the single reply is read.
        connect().use { ch ->
            val frame = ByteArray(4 + payload.size)
            val n = payload.size
            // Length is written big-endian. Example: a 300-byte payload gives 00 00 01 2C.
            frame[0] = (n ushr 24).toByte()
            frame[1] = (n ushr 16).toByte()
            frame[2] = (n ushr 8).toByte()
            frame[3] = n.toByte()
            payload.copyInto(frame, 4)
            ch.writeAll(frame)

            val lenBuf = ch.readFully(4)
            val rLen = ((lenBuf[0].toInt() and 0xFF) shl 24) or
                ((lenBuf[1].toInt() and 0xFF) shl 16) or
                ((lenBuf[2].toInt() and 0xFF) shl 8) or
                (lenBuf[3].toInt() and 0xFF)
            // Reply length must hold at least the message code byte; anything at or above 1 MiB is
            // treated as a broken stream rather than allocated.
            if (rLen < 1 || rLen >= 1_048_576) throw AgentException(ErrorCode.IO_FAILED)
            val reply = ch.readFully(rLen)
            // Only the first reply byte is checked; any code other than AGENT_SUCCESS, including a
            // failure reply, surfaces as REFUSED.
            when (reply[0].toInt() and 0xFF) {
                AGENT_SUCCESS -> Unit
                else          -> throw AgentException(ErrorCode.REFUSED)
            }
        }
    }

    private fun connect(): AgentChannel {
        return if (isWindows()) {
            // SSH_AUTH_SOCK overrides the default pipe on Windows too.
            val pipe = getSocketPath() ?: WINDOWS_PIPE
            val raf = try {
                RandomAccessFile(pipe, "rw")
            } catch (e: Exception) {
                throw AgentException(ErrorCode.NO_SOCKET)
            }
            FileAgentChannel(raf)
        } else {
            val sockPath = getSocketPath() ?: throw AgentException(ErrorCode.NO_SOCKET)
            val ch = try {
                SocketChannel.open(UnixDomainSocketAddress.of(sockPath))
            } catch (e: Exception) {
                throw AgentException(ErrorCode.CONNECT_FAILED)
            }
            NioAgentChannel(ch)
        }
    }

    // ── Channel helpers ───────────────────────────────────────────────────────

    private interface AgentChannel : AutoCloseable {
        fun writeAll(data: ByteArray)
        fun readFully(n: Int): ByteArray
    }

    private class NioAgentChannel(private val ch: SocketChannel) : AgentChannel {
        override fun writeAll(data: ByteArray) {
            val buf = ByteBuffer.wrap(data)
            while (buf.hasRemaining()) {
                // A single write may send only part of the buffer, so this loops until nothing
                // remains.
                if (ch.write(buf) < 0) throw AgentException(ErrorCode.IO_FAILED)
            }
        }
        override fun readFully(n: Int): ByteArray {
            val buf = ByteBuffer.allocate(n)
            while (buf.hasRemaining()) {
                // A negative read means the agent closed the stream before n bytes arrived.
                if (ch.read(buf) < 0) throw AgentException(ErrorCode.IO_FAILED)
            }
            return buf.array()
        }
        override fun close() { runCatching { ch.close() } }
    }

    private class FileAgentChannel(private val raf: RandomAccessFile) : AgentChannel {
        override fun writeAll(data: ByteArray) {
            try { raf.write(data) } catch (e: Exception) {
                throw AgentException(ErrorCode.IO_FAILED)
            }
        }
        override fun readFully(n: Int): ByteArray {
            val buf = ByteArray(n)
            try { raf.readFully(buf) } catch (e: Exception) {
                throw AgentException(ErrorCode.IO_FAILED)
            }
            return buf
        }
        override fun close() { runCatching { raf.close() } }
    }
}
