package com.talvotro.kipass.desktop

import javax.jmdns.ServiceEvent

/** Drops the peer whose id matches the removed service's name. */
fun removeServicePeer(coordinator: LanSyncCoordinator, event: ServiceEvent) {
    // This removes every entry with a matching id. If no entry matches, the list is left
    // unchanged.
    coordinator.peers = coordinator.peers.filterNot { it.id == event.name }
}
