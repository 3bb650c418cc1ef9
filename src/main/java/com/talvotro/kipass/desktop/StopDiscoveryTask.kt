package com.talvotro.kipass.desktop

import javax.jmdns.JmDNS

private class StopDiscoveryTask(private val dns: JmDNS?) : Runnable {
    override fun run() {
        // Closing is best-effort; a null or already failing instance is ignored.
        runCatching { dns?.close() }
    }
}
