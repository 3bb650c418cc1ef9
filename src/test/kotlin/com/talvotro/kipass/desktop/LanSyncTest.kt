package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.MergeSummary
import com.talvotro.kipass.kdbx.allEntries
import com.talvotro.kipass.kdbx.merge
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.Locale
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** LAN sync between two copies over loopback TCP (no mDNS): code, proof, exchange, merge, save. */
class LanSyncTest {
    private val dir: File = Files.createTempDirectory("kipass-lan").toFile()
    private val loopback = InetAddress.getLoopbackAddress()
    private fun creds(pw: String = "pw") = KdbxCredentials(pw.toCharArray())

    /** Two copies of one base, each changed differently. */
    private fun copies(): Pair<Vault, Vault> {
        val base = KdbxDatabase.create("shared", creds(), kdf = KdbxDatabase.KdfOption.AESKDF)
        base.rootGroup.addEntry("Common", "u", "p")
        val bytes = base.serialize()
        fun copy(name: String, title: String): Vault {
            val file = File(dir, "$name.kdbx").also { it.writeBytes(bytes) }
            val db = KdbxDatabase.load(bytes, creds())
            db.rootGroup.addEntry(title, "u", "p")
            file.writeBytes(db.serialize())
            // The hash of the bytes now on disk, as a vault opened from this file would hold it.
            return Vault(file, db, creds()).also { it.loadedFileHash = file.readBytes().sha256() }
        }
        return copy("a", "Mail") to copy("b", "Bank")
    }

    private fun onDisk(v: Vault) = KdbxDatabase.load(v.file.readBytes(), creds()).allEntries().map { it.title }.toSet()

    /** The coordinator as the LAN sync dialog builds it: merge into the open base, save it. */
    private fun coordinator(v: Vault, name: String) = LanSyncCoordinator(
        name, v.credentials, { v.db.serialize() }, { v.db.merge(KdbxDatabase.load(it, v.credentials)) },
        { withContext(Dispatchers.IO) { v.saveResult().getOrThrow() } },
    )

    /**
     * Polls every 20 ms until the lambda gives a non-null value. withTimeout throws after 60 s, so
     * a phase that is never reached fails the test instead of hanging it.
     */
    private suspend fun <T : Any> waitFor(what: () -> T?): T = withTimeout(60_000) {
        var value = what()
        while (value == null) { delay(20); value = what() }
        value
    }

    /** B accepts on loopback, A connects to it; returns the code B shows once A asks for it. */
    private suspend fun CoroutineScope.connect(a: LanSyncCoordinator, b: LanSyncCoordinator): String {
        // Port 0 lets the OS choose a free port. A backlog of 1 is enough for the single
        // connection.
        val server = ServerSocket(0, 1, loopback)
        // accept blocks, so it runs on IO. The socket is then handed to B on Main, where every
        // coordinator call in these tests is made.
        launch(Dispatchers.IO) { server.use { val s = it.accept(); withContext(Dispatchers.Main) { b.acceptIncoming(s) } } }
        withContext(Dispatchers.Main) { a.connect(LanSyncPeer("b", "b", loopback, server.localPort)) }
        // Both sides must reach their phase before A types the code: B shows it and A asks for it.
        val code = waitFor { (b.phase as? LanSyncCoordinator.Phase.ShowCode)?.code }
        waitFor { a.phase.takeIf { it == LanSyncCoordinator.Phase.EnterCode } }
        return code
    }

    /**
     * The client connects into the backlog before accept is called, so one thread can set up both
     * ends.
     */
    private fun loopbackPair(): Pair<TcpChannel, TcpChannel> = ServerSocket(0, 1, loopback).use { server ->
        val client = Socket(loopback, server.localPort)
        TcpChannel(client) to TcpChannel(server.accept())
    }

    @Test
    fun `the code typed on one copy confirms the sync and both bases hold both changes`() = runBlocking {
        val (va, vb) = copies()
        val a = coordinator(va, "a")
        val b = coordinator(vb, "b")
        val code = connect(a, b)
        // The code is typed in groups of three, so "123456" becomes "123 456". The separators must
        // be accepted.
        withContext(Dispatchers.Main) { a.enteredCode = code.chunked(3).joinToString(" "); a.submitCode() }
        // Each side's Done counts one added entry, the one only the other copy had.
        val done = waitFor { listOf(a.phase, b.phase).filterIsInstance<LanSyncCoordinator.Phase.Done>().takeIf { it.size == 2 } }
        assertEquals(listOf(1, 1), done.map { it.added })
        for (v in listOf(va, vb)) assertEquals(setOf("Common", "Mail", "Bank"), onDisk(v))
        withContext(Dispatchers.Main) { a.stop(); b.stop() }
    }

    @Test
    fun `a wrong code ends the sync with the code's error and changes nothing`() = runBlocking {
        val (va, vb) = copies()
        val a = coordinator(va, "a")
        val b = coordinator(vb, "b")
        val code = connect(a, b)
        // A wrong code that always differs and keeps six digits: (code + 1) mod 1 000 000,
        // zero-padded, so "999999" becomes "000000".
        withContext(Dispatchers.Main) { a.enteredCode = "%06d".format(Locale.ROOT, (code.toInt() + 1) % 1_000_000); a.submitCode() }
        waitFor { a.phase as? LanSyncCoordinator.Phase.Failed }
        waitFor { b.phase as? LanSyncCoordinator.Phase.Failed }
        assertEquals(LanSyncCoordinator.Phase.Failed(LanSyncException.Code.SAS_MISMATCH), a.phase)
        // B never learns of the mismatch itself; it only sees the connection close.
        assertEquals(LanSyncCoordinator.Phase.Failed(LanSyncException.Code.TRANSPORT_CLOSED), b.phase)
        assertEquals(setOf("Common", "Mail"), onDisk(va))
        assertEquals(setOf("Common", "Bank"), onDisk(vb))
        // The open base in memory is unmerged too, not just the file.
        assertEquals(setOf("Common", "Mail"), va.db.allEntries().map { it.title }.toSet())
        withContext(Dispatchers.Main) { a.stop(); b.stop() }
    }

    @Test
    fun `a malformed key fails the handshake and another master key fails the proof before any base is sent`() = runBlocking {
        // A peer whose "public key" is not 32 bytes.
        val (mine, rogue) = loopbackPair()
        val responder = async(Dispatchers.IO) {
            // The merge and send callbacks throw. Reaching either would give a
            // non-LanSyncException and fail the cast below.
            runCatching { LanSyncEngine(mine, creds()).runResponder({}, { error("merged") }, { error("sent") }) }
        }
        // Five bytes where a 32-byte public key is expected.
        rogue.send(ByteArray(5))
        // The responder still sends its own 32-byte key before it rejects the peer's.
        assertEquals(32, rogue.receive().size)
        assertEquals(LanSyncException.Code.HANDSHAKE_FAILED, (responder.await().exceptionOrNull() as LanSyncException).code)
        mine.close(); rogue.close()

        // The same code on both sides, but another master password: no base leaves either copy.
        val (x, y) = loopbackPair()
        // Any send or merge callback sets this, and it must stay false.
        var touched = false
        val noMerge: (ByteArray) -> MergeSummary = { touched = true; error("merged") }
        // The code the responder shows is fed to the initiator as typed, so the codes match and
        // only the master password differs.
        val shown = CompletableDeferred<String>()
        val other = async(Dispatchers.IO) {
            runCatching { LanSyncEngine(y, creds("other")).runResponder({ shown.complete(it) }, noMerge, { touched = true; ByteArray(0) }) }
        }
        val e = assertFailsWith<LanSyncException> {
            LanSyncEngine(x, creds()).runInitiator({ shown.await() }, { touched = true; ByteArray(0) }, noMerge)
        }
        assertEquals(LanSyncException.Code.BASE_MISMATCH, e.code)
        assertEquals(LanSyncException.Code.BASE_MISMATCH, (other.await().exceptionOrNull() as LanSyncException).code)
        assertFalse(touched)
        x.close(); y.close()
    }
}
