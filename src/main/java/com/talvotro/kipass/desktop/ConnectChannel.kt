package com.talvotro.kipass.desktop

import java.net.InetSocketAddress
import java.net.Socket

/** Connects to [peer] over a raw TCP socket with a 10 second connect timeout. */
internal suspend fun connectChannel(peer: LanSyncPeer): TcpChannel {
    val socket = Socket()
    // The 10_000 is in milliseconds. A host that doesn't answer within ten seconds throws instead
    // of blocking forever.
    socket.connect(InetSocketAddress(peer.host, peer.port), 10_000)
    return TcpChannel(socket)
}
