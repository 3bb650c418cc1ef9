package com.talvotro.kipass.desktop

import java.util.Locale

/** Merges a resolved peer into [LanSyncCoordinator.peers], dropping our own advertisement. */
fun addResolvedPeer(coordinator: LanSyncCoordinator, peer: LanSyncPeer) {
    // Our own advertisement is detected by a device name match, so a peer that shares our name is
    // also skipped.
    if (peer.name == coordinator.deviceName) return
    // The old entry with the same id is dropped first, so a re-resolved peer replaces itself
    // instead of duplicating. The sort ignores case.
    coordinator.peers = (coordinator.peers.filterNot { it.id == peer.id } + peer)
        .sortedBy { it.name.lowercase(Locale.ROOT) }
}
