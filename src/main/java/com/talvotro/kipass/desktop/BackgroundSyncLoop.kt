package com.talvotro.kipass.desktop

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * The opt-in background sync loop.
 *
 * On each pass it walks [Recents], fetches each entry with a REMOTE origin via
 * the matching client (WebDAV / SFTP / cloud), and writes the bytes to
 * [BackgroundSyncCache]. Never unlocks, never decrypts — it only caches the
 * fetched file bytes.
 *
 * Runs as a long-lived coroutine that loops on [Prefs.backgroundSyncIntervalMinutes].
 * Toggling [Prefs.backgroundSyncAllowed] off skips the passes until the loop is
 * rescheduled.
 */
object BackgroundSyncLoop {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope, so later reschedules can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** Restart or stop the loop based on the current Prefs. Idempotent. */
    fun reschedule() {
        job?.cancel(); job = null
        if (!Prefs.backgroundSyncAllowed) return
        job = scope.launch {
            while (isActive) {
                // Intervals below 15 minutes are raised to 15, so a zero or negative pref cannot
                // spin the loop.
                val minutes = Prefs.backgroundSyncIntervalMinutes.coerceAtLeast(15)
                // The loop sleeps before its first pass, so no fetch happens right after
                // rescheduling.
                delay(minutes * 60_000L)
                // The job stays alive while the pref is off and resumes passes if it is turned
                // back on.
                if (!Prefs.backgroundSyncAllowed) continue   // toggled off mid-cycle
                // A failing pass is swallowed so the loop keeps running; cancellation during delay
                // still ends it.
                runCatching { runPass() }
            }
        }
    }

    private fun runPass() {
        val recents = Recents.all()
        for (recent in recents) {
            val tag = recent.remoteId ?: continue
            // Each entry is isolated so one failing remote does not stop the rest of the pass.
            runCatching { fetchAndCache(tag) }
        }
    }

    private fun fetchAndCache(id: String) {
        val json = RemoteStore.load(id) ?: return
        val origin = RemoteOrigin.fromJson(json) ?: return
        val bytes: ByteArray = when (origin) {
            is RemoteOrigin.WebDav -> runCatching {
                webDavGet(origin.url, origin.user, origin.pass)
            }.getOrNull() ?: return
            is RemoteOrigin.Sftp -> runCatching {
                SftpClient.fetch(SftpClient.Config(
                    host = origin.host, port = origin.port, user = origin.user,
                    password = origin.pass.ifEmpty { null },
                    privateKeyPem = origin.keyPem,
                    remotePath = origin.path,
                ))
            }.getOrNull() ?: return
            is RemoteOrigin.Cloud -> runCatching {
                val client = CloudProviderFactory.make(origin.kind, CloudLogin.sessionAccount(origin.kind))
                client?.download(origin.fileID)
            }.getOrNull() ?: return
        }
        // Only reached when a fetch returned bytes; any failure or null result returns early and
        // leaves the cache untouched.
        BackgroundSyncCache.write(origin.storeKey, bytes)
    }
}
