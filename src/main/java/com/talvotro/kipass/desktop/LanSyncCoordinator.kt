package com.talvotro.kipass.desktop

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.talvotro.kipass.kdbx.KdbxCredentials
import com.talvotro.kipass.kdbx.MergeSummary
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceInfo
import javax.jmdns.ServiceListener
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The desktop-side coordinator for peer-to-peer LAN sync. It advertises via mDNS,
 * listens on a TCP socket and discovers peers; it then either accepts one inbound
 * connection or connects to a chosen peer, runs the shared [LanSyncEngine], and
 * tears down.
 *
 * No live-vault writes here: the caller supplies callbacks
 * (`serialize`/`merge`/[finishAndSave]) that do the actual work.
 *
 * The caller MUST invoke [start] when sync begins and [stop] when it ends (e.g. a
 * `DisposableEffect`), so the mDNS advertisement and discovery are torn down.
 */
class LanSyncCoordinator(
    /** mDNS instance name = the device label shown to peers. */
    val deviceName: String,
    private val credentials: KdbxCredentials,
    internal val serialize: () -> ByteArray,
    /** Merge a peer's serialized database into the live one. */
    internal val merge: (ByteArray) -> MergeSummary,
    /** Called with the merge result once a sync succeeds. */
    private val finishAndSave: suspend (MergeSummary) -> Unit,
) {
    /** UI phases of a sync. */
    sealed class Phase {
        object Discovering : Phase()
        object Connecting : Phase()
        object EnterCode : Phase()
        data class ShowCode(val code: String) : Phase()
        object Syncing : Phase()
        data class Done(val added: Int, val updated: Int, val deleted: Int) : Phase()
        data class Failed(val code: LanSyncException.Code?) : Phase()
    }

    var phase: Phase by mutableStateOf(Phase.Discovering)
        internal set

    var peers: List<LanSyncPeer> by mutableStateOf(emptyList())
        internal set

    /** The code typed by the user while in [Phase.EnterCode]. */
    var enteredCode: String by mutableStateOf("")

    /**
     * SupervisorJob keeps one failed child, such as the accept loop, from cancelling the other
     * coroutines in this scope.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private var jmdns: JmDNS? = null
    private var serverSocket: ServerSocket? = null
    private var serviceListener: ServiceListener? = null
    private var registered: ServiceInfo? = null
    private var activeChannel: TcpChannel? = null
    private var runJob: Job? = null
    private var finished = false

    /** Pending code request from the engine; completed by [submitCode], or with null on cancel/stop. */
    private var sasWaiter: CompletableDeferred<String?>? = null

    /**
     * Advertise + discover. The JmDNS setup runs on [Dispatchers.IO] since it binds
     * sockets; JmDNS is bound to the primary LAN NIC (see [primaryLanAddress]).
     */
    fun start() {
        phase = Phase.Discovering
        scope.launch(Dispatchers.IO) {
            try {
                val md = JmDNS.create(primaryLanAddress(), deviceName)
                jmdns = md
                startListener(md)
                startDiscovery(md)
                // stop() may have run while setup was in progress; release what it could not see.
                val stopped = withContext(Dispatchers.Main) {
                    if (finished) {
                        stopDiscovery()
                        stopListener()
                        jmdns = null
                    }
                    finished
                }
                if (stopped) runCatching { md.close() }
            } catch (e: Throwable) {
                withContext(Dispatchers.Main) {
                    // A setup failure shows Failed with no code, which separates it from engine
                    // errors that carry a LanSyncException code.
                    phase = Phase.Failed(null)
                }
            }
        }
    }

    /** Tear down advertisement, the listen socket, discovery, and any in-flight channel. */
    fun stop() {
        finished = true
        runJob?.cancel()
        runJob = null
        // Completing with null releases an engine suspended in awaitSas, so the cancelled run can
        // unwind instead of waiting forever.
        sasWaiter?.complete(null)
        sasWaiter = null
        activeChannel?.close()
        activeChannel = null
        stopDiscovery()
        stopListener()
        val md = jmdns
        jmdns = null
        // The reference is cleared first so later calls see no JmDNS; close runs on IO because it
        // can block on network teardown.
        scope.launch(Dispatchers.IO) { runCatching { md?.close() } }
        peers = emptyList()
    }

    // ---- listen side ----

    private fun startListener(md: JmDNS) {
        // Bind to the primary LAN NIC, not the wildcard address.
        val socket = ServerSocket(0, 50, primaryLanAddress())
        serverSocket = socket
        val info = ServiceInfo.create("_kipass-sync._tcp.local.", deviceName, socket.localPort, "")
        registered = info
        runCatching { md.registerService(info) } // advertisement is best-effort

        scope.launch(Dispatchers.IO) {
            // The accept loop ends either when finished is set or when stopListener closes the
            // socket, because accept then throws and the loop breaks.
            while (!finished) {
                val incoming = try {
                    socket.accept()
                } catch (e: Exception) {
                    break // socket closed by stop()
                }
                // Coordinator state is only mutated on Main.
                withContext(Dispatchers.Main) { acceptIncoming(incoming) }
            }
        }
    }

    /**
     * Adopt one inbound connection (on Main): close it if a sync is already
     * running/finished, else move to SYNCING, stop advertising, and run the sync.
     */
    internal fun acceptIncoming(socket: Socket) {
        // Only one sync per coordinator: a second inbound socket, or any inbound socket after
        // connect or finish, is closed at once.
        if (runJob != null || finished) {
            runCatching { socket.close() }
            return
        }
        val channel = TcpChannel(socket)
        activeChannel = channel
        stopDiscovery()
        stopListener()
        phase = Phase.Syncing
        val engine = LanSyncEngine(channel, credentials)
        runJob = scope.launch {
            try {
                val outcome = withContext(Dispatchers.IO) { acceptIncomingOutcome(engine, this@LanSyncCoordinator) }
                finish(outcome.summary)
            } catch (e: Exception) {
                fail(e)
            } finally {
                // Runs after finish or fail on every path, so the channel is closed even if the
                // engine or save throws.
                activeChannel?.close()
                activeChannel = null
            }
        }
    }

    // ---- discovery ----

    private fun startDiscovery(md: JmDNS) {
        val listener = DiscoveryServiceListener(md, this)
        serviceListener = listener
        md.addServiceListener("_kipass-sync._tcp.local.", listener)
    }

    /** A resolved peer joins [peers] (called on Main by [DiscoveryServiceListener]). */
    internal fun handleResolved(peer: LanSyncPeer) = addResolvedPeer(this, peer)

    /** A removed service leaves [peers] (called on Main by [DiscoveryServiceListener]). */
    internal fun handleRemoved(event: ServiceEvent) = removeServicePeer(this, event)

    /**
     * Connect to a discovered peer. Shows CONNECTING and clears any entered code.
     * Ignored once a connection/sync exists or the coordinator has finished.
     */
    fun connect(peer: LanSyncPeer) {
        if (runJob != null || finished) return
        stopDiscovery()
        // Closing the listen socket here means an inbound peer cannot start a second sync while
        // this outbound one runs.
        stopListener() // one peer at a time
        phase = Phase.Connecting
        enteredCode = ""
        runJob = scope.launch {
            try {
                // Opening the socket blocks, so it runs on IO; activeChannel is then assigned back
                // on Main.
                val channel = withContext(Dispatchers.IO) { connectChannel(peer) }
                activeChannel = channel
                val engine = LanSyncEngine(channel, credentials)
                val outcome = withContext(Dispatchers.IO) { connectOutcome(engine, this@LanSyncCoordinator) }
                finish(outcome.summary)
            } catch (e: Exception) {
                fail(e)
            } finally {
                activeChannel?.close()
                activeChannel = null
            }
        }
    }

    /** Ask the user for the code: switch to [Phase.EnterCode] and wait for [submitCode] or a cancel. */
    internal suspend fun awaitSas(): String? {
        val waiter = CompletableDeferred<String?>()
        // The waiter is stored before the phase changes, so a submitCode triggered by the
        // EnterCode UI always finds it.
        sasWaiter = waiter
        // Phase is Compose state and is written on Main; this function is called from the engine
        // on IO.
        withContext(Dispatchers.Main) { phase = Phase.EnterCode }
        return waiter.await()
    }

    /** Hand the digits of [enteredCode] to the waiting engine. */
    fun submitCode() {
        // Only digits are kept, so "123 456" and "123-456" both submit "123456"; an input with no
        // digits submits an empty string.
        val code = enteredCode.filter { it.isDigit() }
        // The phase flips to Syncing even when no engine is waiting, so a stray submit still
        // leaves the code prompt.
        phase = Phase.Syncing
        sasWaiter?.let {
            sasWaiter = null
            it.complete(code)
        }
    }

    fun cancel() {
        sasWaiter?.let {
            sasWaiter = null
            it.complete(null)
        }
        stop()
    }

    private suspend fun finish(summary: MergeSummary) {
        finishAndSave(summary)
        // finished is set only after finishAndSave returns; if saving throws, the caller's catch
        // routes the error to fail, which sets it there instead.
        finished = true
        stopDiscovery()
        stopListener()
        phase = Phase.Done(summary.added, summary.updated, summary.deleted)
    }

    private fun fail(error: Throwable) {
        finished = true
        val code = (error as? LanSyncException)?.code
        // A cancelled run keeps whatever phase is already showing rather than switching to Failed;
        // finished is still set, so later connect and accept calls are ignored.
        if (code == LanSyncException.Code.CANCELLED) return
        phase = Phase.Failed(code)
    }

    private fun stopDiscovery() {
        serviceListener?.let { runCatching { jmdns?.removeServiceListener("_kipass-sync._tcp.local.", it) } }
        serviceListener = null
    }

    private fun stopListener() {
        registered?.let { runCatching { jmdns?.unregisterService(it) } }
        registered = null
        runCatching { serverSocket?.close() } // unblocks the accept loop
        serverSocket = null
    }

    /**
     * The primary LAN interface: the first site-local IPv4 address of an up,
     * non-loopback, non-virtual NIC; falls back to localhost.
     */
    private fun primaryLanAddress(): InetAddress {
        return try {
            val nif = NetworkInterface.getNetworkInterfaces().asSequence()
                .filter {
                    // Requiring a 4-byte site-local address skips interfaces that have only IPv6
                    // or public addresses.
                    it.isUp && !it.isLoopback && !it.isVirtual &&
                        it.inetAddresses.asSequence().any { a -> a.isSiteLocalAddress && a.address.size == 4 }
                }.firstOrNull()
            nif?.inetAddresses?.asSequence()
                ?.firstOrNull { it.isSiteLocalAddress && it.address.size == 4 }
                ?: InetAddress.getLocalHost()
        } catch (_: Throwable) {
            InetAddress.getLocalHost()
        }
    }
}
