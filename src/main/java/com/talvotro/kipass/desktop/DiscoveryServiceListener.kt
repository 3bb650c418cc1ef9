package com.talvotro.kipass.desktop

import javax.jmdns.JmDNS
import javax.jmdns.ServiceEvent
import javax.jmdns.ServiceListener
import kotlinx.coroutines.launch

internal class DiscoveryServiceListener(
    private val md: JmDNS,
    private val coordinator: LanSyncCoordinator,
) : ServiceListener {
    override fun serviceAdded(event: ServiceEvent) {
        // Asks JmDNS to resolve the new service, waiting up to 1500 ms; failures are dropped
        // because a later resolve event can still arrive.
        runCatching { md.requestServiceInfo(event.type, event.name, 1_500) }
    }

    override fun serviceRemoved(event: ServiceEvent) {
        // Removal handling runs on the coordinator scope so the JmDNS callback thread is never
        // blocked.
        coordinator.scope.launch { coordinator.handleRemoved(event) }
    }

    override fun serviceResolved(event: ServiceEvent) {
        // Ignore our own advertisement.
        if (event.name == coordinator.deviceName) return
        val info = event.info ?: return
        // Only the first advertised address is used; a peer with no address is skipped.
        val host = info.inetAddresses.firstOrNull() ?: return
        val peer = LanSyncPeer(
            id = event.name,
            name = event.name,
            host = host,
            port = info.port,
        )
        coordinator.scope.launch { coordinator.handleResolved(peer) }
    }
}
