package com.talvotro.kipass.desktop

import java.net.Socket

private class IncomingSocketTask(
    private val coordinator: LanSyncCoordinator,
    private val socket: Socket,
) : Runnable {
    /**
     * Hands an accepted socket to the coordinator off the accepting thread.
     */
    override fun run() {
        coordinator.acceptIncoming(socket)
    }
}
