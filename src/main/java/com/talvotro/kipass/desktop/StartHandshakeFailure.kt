package com.talvotro.kipass.desktop

/** Marks the pairing as failed with a handshake error. */
fun markHandshakeFailed(coordinator: LanSyncCoordinator) {
    // This overwrites whatever phase was current, including ShowCode.
    coordinator.phase = LanSyncCoordinator.Phase.Failed(LanSyncException.Code.HANDSHAKE_FAILED)
}
