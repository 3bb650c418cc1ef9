package com.talvotro.kipass.desktop

import java.net.InetAddress

/**
 * Discovery fills id and name from the same service name.
 */
data class LanSyncPeer(
    val id: String,
    val name: String,
    val host: InetAddress,
    val port: Int,
)
