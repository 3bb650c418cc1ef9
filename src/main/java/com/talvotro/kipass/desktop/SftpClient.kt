package com.talvotro.kipass.desktop

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.SftpException
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

/**
 * Minimal JSch SFTP client. Connects with either a password or a private key
 * (PEM) and replaces a remote file by staging the new bytes in a sibling,
 * verifying its size and then renaming it over the target.
 *
 * Host-key trust: TOFU (trust on first use). For a host without a pin,
 * `StrictHostKeyChecking=ask` lets JSch call [TofuUserInfo.promptYesNo]; the
 * key is accepted (and pinned) only when its SHA-256 fingerprint equals the
 * one the caller already approved. Otherwise the presented fingerprint is
 * captured and the connection fails with [SftpHostKeyUnknownException], so
 * the caller can show an explicit, out-of-band verification dialog.
 *
 * Once a key is pinned, subsequent connections must present the same key
 * material; a mismatch aborts the handshake.
 */
object SftpClient {

    data class Config(
        val host: String,
        val port: Int = 22,
        val user: String,
        val password: String? = null,
        val privateKeyPem: ByteArray? = null,
        val remotePath: String,
        /**
         * Host-key fingerprint (`SHA256:` + base64) the user has approved.
         * When an unpinned server presents exactly this key it is accepted
         * and pinned.
         */
        val trustedHostKeyFingerprint: String? = null
    )

    private fun prefsKey(host: String, port: Int) = "sftp_hostkey_${host}_$port"

    /**
     * True when this host:port already has a pinned key (in the prefs or the
     * anchor store). Once pinned, that key is authoritative: every later
     * connection is verified against the pin and a mismatch is refused.
     */
    fun hostKeyPinned(host: String, port: Int): Boolean =
        Prefs.getString(prefsKey(host, port), "").isNotEmpty() ||
            SftpHostKeyAnchor.read(prefsKey(host, port)) != null

    /** Drop the pin for host:port (prefs + anchor) so the next connection
     *  re-pins on first use. */
    fun forgetHostKey(host: String, port: Int) {
        Prefs.remove(prefsKey(host, port))
        SftpHostKeyAnchor.clear(prefsKey(host, port))
    }

    /**
     * The deterministic core of [PinningRepository.check]. Reads the pin
     * (prefs first, then the anchor store); with no pin returns 1; on a match
     * copies an anchor-only pin into the prefs and returns 0; on any mismatch
     * returns 2.
     */
    internal fun checkPinnedKey(host: String, port: Int, currentBase64: String): Int {
        val k = prefsKey(host, port)
        val legacy = Prefs.getString(k, "")
        // A non-empty prefs value wins even if the anchor disagrees; the anchor is consulted only
        // when the prefs copy is empty.
        val stored = legacy.ifEmpty { SftpHostKeyAnchor.read(k) ?: "" }
        return when {
            stored.isEmpty() -> {
                // No pin yet: let JSch ask the user info.
                1 // HostKeyRepository.NOT_INCLUDED
            }
            stored == currentBase64 -> {
                // Pinned and matching. Restore the prefs copy when only the
                // anchor holds the pin.
                if (legacy.isEmpty()) {
                    // Re-seeds the prefs copy so later checks read the pin without the anchor.
                    Prefs.putString(k, currentBase64)
                }
                0 // HostKeyRepository.OK
            }
            else -> {
                // Pin present and the key differs: refuse.
                2 // HostKeyRepository.CHANGED
            }
        }
    }

    /** Test helper: seed a pin into both stores. */
    internal fun pinForTest(host: String, port: Int, keyBase64: String) {
        val k = prefsKey(host, port)
        Prefs.putString(k, keyBase64)
        SftpHostKeyAnchor.write(k, keyBase64)
    }

    private fun fingerprint(rawKey: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(rawKey)
        return "SHA256:${Base64.getEncoder().withoutPadding().encodeToString(digest)}"
    }

    fun fetch(cfg: Config): ByteArray = withSession(cfg) { sftp ->
        val out = ByteArrayOutputStream()
        sftp.get(cfg.remotePath, out)
        out.toByteArray()
    }

    fun push(cfg: Config, bytes: ByteArray) {
        withSession(cfg) { sftp -> safePush(ChannelRemote(sftp), cfg.remotePath, bytes) }
    }

    /** Random hex suffix for the staging and rollback names. */
    private fun randomSuffix(): String {
        val b = ByteArray(4)
        SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * The stage-verify-swap save against an abstract [RemoteFiles], so it can
     * also be exercised offline.
     *
     * The new bytes are staged to a sidecar, verified by size, and only then
     * swapped over the original; when the remote will not accept an overwrite
     * rename the original is parked under a backup name first and restored if
     * the swap cannot land, so the database is never deleted before the
     * replacement is in place.
     */
    internal fun safePush(remote: RemoteFiles, configuredPath: String, bytes: ByteArray) {
        // The extension check compares only the last path segment's suffix, lowercased, so
        // "db.KDBX" and "/home/u/db.kdbx" match; a configured path with no extension always keeps
        // the configured form rather than trusting realpath.
        val resolved = remote.resolve(configuredPath)
        // Only use the resolved absolute path if it keeps the configured
        // file extension.
        val path = if (safePushExt(configuredPath).isNotEmpty() &&
            safePushExt(resolved) == safePushExt(configuredPath)
        ) resolved else configuredPath
        // The random suffix keeps concurrent or leftover staging files from colliding; four random
        // bytes give eight hex characters.
        val tmp = "$path.kipass-tmp-${randomSuffix()}"
        val expected = bytes.size.toLong()
        try {
            remote.put(tmp, bytes)
            safePushVerify(remote, expected, tmp)
        } catch (e: Exception) {
            // The staging write OR the size verification failed. Either way
            // the original `path` was never opened for writing and is intact;
            // drop the partial sidecar.
            runCatching { remote.remove(tmp) }
            // A server that refuses to create the sibling reports FAILURE (3)
            // or PERMISSION_DENIED (8). Only in that case fall back to a direct
            // write to the original, still size-verified; any other failure
            // propagates.
            if (!remote.refusesStaging(e)) throw e
            // The fallback writes straight over the original, so only here can an interrupted
            // transfer leave the target partially written; the size check still runs afterwards.
            remote.put(path, bytes)
            safePushVerify(remote, expected, path)
            return
        }

        // Fast path: replace `path` with the verified staging file.
        if (runCatching { remote.rename(tmp, path) }.isSuccess) return

        // Overwrite rename refused. Park the ORIGINAL under a backup name
        // FIRST — never delete it before the replacement is in place.
        val aside = "$path.kipass-old-${randomSuffix()}"
        // Parking the original before the second rename means the target name is briefly empty,
        // but no byte of the original is ever lost.
        remote.rename(path, aside) // a failure here propagates; `path` untouched
        try {
            remote.rename(tmp, path)
        } catch (e: Exception) {
            // Swap failed AFTER the original was parked: restore it so the
            // canonical name is occupied again. Only if even that fails is the
            // live copy still parked (recoverable from `aside`) — say exactly
            // where everything stands.
            val restored = runCatching { remote.rename(aside, path) }.isSuccess
            // The message names both leftover paths so the user can recover by hand; `tmp` still
            // holds the verified new bytes.
            throw IOException(
                if (restored) "SFTP save failed; the original was restored (${e.message})"
                else "SFTP save failed and the original is at $aside, the new copy at $tmp (${e.message})",
                e
            )
        }
        // Swap landed: the original is no longer needed; best-effort delete.
        runCatching { remote.remove(aside) }
    }

    /** Seam over the SFTP channel so the save logic is testable offline. */
    interface RemoteFiles {
        fun put(path: String, bytes: ByteArray)
        /** File size, or null when unknown (skip the verification). */
        fun size(path: String): Long?
        /** Canonical absolute form of `path` (default: unchanged). */
        fun resolve(path: String): String = path
        fun rename(from: String, to: String)
        fun remove(path: String)
        /** True when this failure means the server refuses to stage a sibling
         *  rather than some other error — i.e. the direct-write fallback is
         *  taken. */
        fun refusesStaging(e: Exception): Boolean
    }

    /** Real adapter: every call is a channel op. */
    private class ChannelRemote(private val c: ChannelSftp) : RemoteFiles {
        // A single channel put truncates and writes the path in one step, so
        // it serves both the staging write and the direct-write fallback.
        override fun put(path: String, bytes: ByteArray): Unit =
            c.put(ByteArrayInputStream(bytes), path, ChannelSftp.OVERWRITE)
        // The size is only returned when the server reported it in the
        // attributes.
        override fun size(path: String): Long? {
            val a = c.stat(path)
            // Flag bit 0x01 is the SFTP size attribute; without it the server sent no size, so
            // verification is skipped rather than failed.
            return if ((a.flags and 0x01) != 0) a.size else null
        }
        override fun resolve(path: String): String =
            runCatching { c.realpath(path) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: path
        override fun rename(from: String, to: String) = c.rename(from, to)
        override fun remove(path: String) = c.rm(path)
        // SSH_FX_FAILURE (3) or SSH_FX_PERMISSION_DENIED (8): the server won't
        // accept the sibling, so the direct-write fallback applies. Any other
        // id is not this refusal.
        override fun refusesStaging(e: Exception): Boolean =
            e is SftpException && (e.id == 3 || e.id == 8)
    }

    private fun safePushExt(p: String): String =
        p.substringAfterLast('/').substringAfterLast('.', "").lowercase()

    private fun safePushVerify(remote: RemoteFiles, expected: Long, p: String) {
        // A null size means the server did not report one; the write is then accepted unverified.
        val got = remote.size(p) ?: return
        if (got != expected) {
            throw IOException("SFTP verification failed: $got of $expected bytes at $p")
        }
    }

    /**
     * Run [block] on a connected, opened `sftp` subsystem and tear the whole
     * session down afterwards. Centralises connect / TOFU host-key handling so
     * [fetch] and [push] stay one-liners.
     */
    private fun <T> withSession(cfg: Config, block: (ChannelSftp) -> T): T {
        val jsch = JSch()
        // The identity name is only a label; a null passphrase means the PEM must be unencrypted
        // for the key to load.
        cfg.privateKeyPem?.let { jsch.addIdentity("kipass", it, null, null) }
        val repo = PinningRepository(cfg.host, cfg.port)
        jsch.setHostKeyRepository(repo)
        val session = jsch.getSession(cfg.user, cfg.host, cfg.port)
        // An empty password is treated as none, so a key-only config never sends a blank password.
        cfg.password?.takeIf { it.isNotEmpty() }?.let { session.setPassword(it) }
        session.setConfig("PreferredAuthentications",
            if (cfg.privateKeyPem != null) "publickey,password" else "password")

        // TOFU host-key policy. JSch asks the UserInfo (yes/no prompt) to
        // confirm a host key that is not pinned yet.
        session.setConfig("StrictHostKeyChecking", "ask")
        val userInfo = TofuUserInfo(
            trustedFingerprint = cfg.trustedHostKeyFingerprint,
            repo = repo
        )
        session.setUserInfo(userInfo)

        try {
            // Both connect calls time out after 15 000 ms (15 s) each, so a dead host fails within
            // about 30 s in total.
            session.connect(15_000)
        } catch (e: JSchException) {
            // An unpinned key that the user has not approved: surface a
            // dedicated exception carrying its fingerprint so the UI can ask
            // for verification instead of showing a generic failure.
            userInfo.rejectedFingerprint?.let { fp ->
                throw SftpHostKeyUnknownException(cfg.host, cfg.port, fp)
            }
            throw e
        }
        try {
            val sftp = session.openChannel("sftp") as ChannelSftp
            sftp.connect(15_000)
            // The channel is closed before the session in every path, including when block throws.
            try { return block(sftp) } finally { sftp.disconnect() }
        } finally {
            session.disconnect()
        }
    }

    /**
     * Host-key repository backed by the pin stores (prefs + anchor).
     */
    private class PinningRepository(val host: String, val port: Int) : HostKeyRepository {
        private fun key() = prefsKey(host, port)
        /** Set by [check] when the presented key is not pinned yet.
         *  [TofuUserInfo] compares it against the approved fingerprint. */
        var lastCheckedFingerprint: String? = null

        override fun getKnownHostsRepositoryID(): String = "kipass-pinned"
        override fun getHostKey() = emptyArray<HostKey>()
        override fun getHostKey(host: String?, type: String?) = emptyArray<HostKey>()
        /** Verifies the presented key against the pin for host:port. */
        override fun check(hostArg: String, key: ByteArray): Int {
            // The pin stores the standard padded base64 of the raw key blob, which is the same
            // form add() writes from HostKey.key, so a pinned key compares equal to itself.
            val keyB64 = Base64.getEncoder().encodeToString(key)
            val decision = checkPinnedKey(host, port, keyB64)
            // 1 = HostKeyRepository.NOT_INCLUDED
            if (decision == 1) lastCheckedFingerprint = fingerprint(key)
            return decision
        }
        /**
         * Called by JSch only after promptYesNo answered yes, so a key is pinned only when it
         * matched the approved fingerprint.
         */
        override fun add(hostkey: HostKey, ui: com.jcraft.jsch.UserInfo?) {
            val b64 = hostkey.key
            Prefs.putString(key(), b64)
            SftpHostKeyAnchor.write(key(), b64)
        }
        /**
         * Removal is a no-op; pins are cleared only through forgetHostKey.
         */
        override fun remove(host: String?, type: String?) {}
        override fun remove(host: String?, type: String?, key: ByteArray?) {}
    }

    /** Answers "yes" to JSch's host-key prompt only for the approved
     *  fingerprint; otherwise captures the fingerprint for the UI and
     *  answers "no". */
    private class TofuUserInfo(
        val trustedFingerprint: String?,
        val repo: PinningRepository
    ) : com.jcraft.jsch.UserInfo {
        var rejectedFingerprint: String? = null

        override fun getPassphrase(): String? = null
        override fun getPassword(): String? = null
        override fun promptYesNo(message: String?): Boolean {
            // With no recorded fingerprint there is nothing to compare, so the prompt is refused
            // and no exception fingerprint is captured.
            val fp = repo.lastCheckedFingerprint ?: return false
            // A null approved fingerprint never matches, so a first connection without prior
            // approval always fails with SftpHostKeyUnknownException.
            if (trustedFingerprint != null && trustedFingerprint == fp) {
                // The user already approved this key. Accept it.
                return true
            }
            // Unknown — capture for the UI and give up.
            rejectedFingerprint = fp
            return false
        }
        /**
         * Refusing password and passphrase prompts keeps JSch from asking interactively;
         * credentials come only from Config.
         */
        override fun promptPassword(message: String?): Boolean = false
        override fun promptPassphrase(message: String?): Boolean = false
        override fun showMessage(message: String?) {}
    }
}
