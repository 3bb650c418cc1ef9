package com.talvotro.kipass.desktop

import com.jcraft.jsch.ChannelSftp
import com.jcraft.jsch.HostKey
import com.jcraft.jsch.HostKeyRepository
import com.jcraft.jsch.JSch
import com.jcraft.jsch.JSchException
import com.jcraft.jsch.UserInfo
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * SFTP client. Pulls/pushes the vault blob on demand.
 * Host keys are pinned in Prefs and mirrored to SftpHostKeyAnchor (TOFU): an unknown
 * host is accepted only when its fingerprint matches the operator-confirmed one, and
 * later connections reject on mismatch.
 */
object SftpClient {

    data class Config(
        val host: String,
        val port: Int = 22,
        val user: String,
        val password: String? = null,
        val privateKeyPem: ByteArray? = null,
        val remotePath: String,
        /** Fingerprint the operator confirmed for an unknown host (TOFU). */
        val trustedHostKeyFingerprint: String? = null,
    )

    private fun prefsKey(host: String, port: Int) = "sftp_hostkey_${host}_$port"

    /** Whether a host key is already pinned (locally or in the anchor). */
    fun hostKeyPinned(host: String, port: Int): Boolean =
        Prefs.getString(prefsKey(host, port), "").isNotEmpty() ||
            SftpHostKeyAnchor.read(prefsKey(host, port)) != null

    /** Drop the pin everywhere (local + anchor) so the next connect re-trusts TOFU. */
    fun forgetHostKey(host: String, port: Int) {
        // Both stores must be cleared. checkPinnedKey falls back to the anchor, so clearing only
        // Prefs would keep the old pin in force.
        Prefs.remove(prefsKey(host, port))
        SftpHostKeyAnchor.clear(prefsKey(host, port))
    }

    // The pinning decision is kept apart from JSch so it can be unit-tested: given a
    // currently-presented (base64) key, decide OK / accept-new / mismatch against the
    // stored pin. Used by PinningRepository.check.
    internal const val OK = 0
    internal const val ACCEPT_NEW = 1
    internal const val MISMATCH = 2

    /** Local pin first, else the anchor; a matching anchor pin seeds the local pin. */
    internal fun checkPinnedKey(host: String, port: Int, currentBase64: String): Int {
        val k = prefsKey(host, port)
        val localPin = Prefs.getString(k, "")
        // An empty local pin counts as absent, so the anchor is checked next. With neither pin,
        // the host is treated as new.
        val pinned = localPin.ifEmpty { SftpHostKeyAnchor.read(k) ?: "" }
        return when {
            pinned.isEmpty() -> ACCEPT_NEW
            pinned == currentBase64 -> {
                // An anchor-only pin that matches is copied to Prefs, so later checks use the
                // local pin first. It is written only on a match, so a mismatching key never
                // overwrites it.
                if (localPin.isEmpty()) Prefs.putString(k, currentBase64)
                OK
            }
            else -> MISMATCH
        }
    }

    /** Test helper: pin a key for a host directly (local machine + anchor). */
    internal fun pinForTest(host: String, port: Int, keyBase64: String) {
        val k = prefsKey(host, port)
        Prefs.putString(k, keyBase64)
        SftpHostKeyAnchor.write(k, keyBase64)
    }

    fun fetch(cfg: Config): ByteArray = withSession(cfg) { sftp ->
        val out = ByteArrayOutputStream()
        // The whole remote file is buffered in memory.
        sftp.get(cfg.remotePath, out)
        out.toByteArray()
    }

    fun push(cfg: Config, bytes: ByteArray) = withSession(cfg) { sftp ->
        sftp.put(ByteArrayInputStream(bytes), cfg.remotePath, ChannelSftp.OVERWRITE)
    }

    private fun <T> withSession(cfg: Config, block: (ChannelSftp) -> T): T {
        val jsch = JSch()
        cfg.privateKeyPem?.let { pem ->
            // JSch's Identity accepts an in-memory key given its encoded bytes.
            jsch.addIdentity("kipass", pem, null, null)
        }
        val repo = PinningRepository(cfg.host, cfg.port)
        jsch.hostKeyRepository = repo
        val session = jsch.getSession(cfg.user, cfg.host, cfg.port)
        // An empty password is treated as none and is not set.
        cfg.password?.takeIf { it.isNotEmpty() }?.let { session.setPassword(it) }
        session.setConfig(
            "PreferredAuthentications",
            // A configured private key must be preferred (and used) over password auth.
            if (cfg.privateKeyPem != null) "publickey,password" else "password"
        )
        // TOFU for an UNKNOWN host is explicit and operator-confirmed (below), never
        // silent — ask (not no) lets JSch consult promptYesNo for unknown hosts.
        session.setConfig("StrictHostKeyChecking", "ask")
        val ui = TofuUserInfo(cfg.trustedHostKeyFingerprint, repo)
        session.userInfo = ui
        try {
            session.connect(15_000)
        } catch (e: JSchException) {
            // If TOFU deferred (unknown host — no stored key to match the fingerprint),
            // surface it as a typed signal so the UI shows the fingerprint. A genuine
            // KEY CHANGE (stored key present) never hits this path: check() returned
            // MISMATCH without recording a fingerprint, so promptYesNo refused.
            ui.rejectedFingerprint?.let { fp ->
                throw SftpHostKeyUnknownException(cfg.host, cfg.port, fp)
            }
            // Any other connect failure, such as auth or network, is rethrown unchanged.
            throw e
        }
        // The session is always disconnected, even if the channel open or the block throws. The
        // channel is closed first.
        try {
            val channel = session.openChannel("sftp") as ChannelSftp
            channel.connect(15_000)
            try {
                return block(channel)
            } finally {
                channel.disconnect()
            }
        } finally {
            session.disconnect()
        }
    }

    /**
     * TOFU for an UNKNOWN host:
     * - KEY CHANGE (a pinned key exists and differs): NEVER trusted even if the
     *   operator's fingerprint matches — cannot complete the connection. check()
     *   returns MISMATCH and records no fingerprint, so promptYesNo refuses and
     *   JSchException propagates in withSession.
     * - UNKNOWN host (no stored key): REQUIRES the operator to confirm the
     *   fingerprint — a blind "yes" without the correct SHA256 is refused.
     */
    private class TofuUserInfo(
        val trustedFingerprint: String?,
        val repo: PinningRepository,
    ) : UserInfo {
        /** The unknown-host fingerprint that was refused, so withSession can signal it. */
        var rejectedFingerprint: String? = null

        /**
         * These return null or false on purpose. Passwords come only via setPassword, and a key
         * passphrase is never supplied, because addIdentity passes null.
         */
        override fun getPassphrase(): String? = null
        override fun getPassword(): String? = null
        override fun promptPassword(message: String?): Boolean = false
        override fun promptPassphrase(message: String?): Boolean = false

        override fun promptYesNo(message: String?): Boolean {
            // Instead of trusting "yes", capture the fingerprint the check surfaced
            // and let withSession signal the UI.
            val current = repo.lastCheckedFingerprint ?: return false
            // Unknown host path only (a fingerprint is recorded solely for ACCEPT_NEW).
            // Require the provided fingerprint to match.
            if (trustedFingerprint != null && trustedFingerprint == current) return true
            // This is a refusal for an unknown host with a missing or wrong operator fingerprint.
            // withSession turns it into SftpHostKeyUnknownException carrying this value.
            rejectedFingerprint = current
            return false
        }

        override fun showMessage(message: String?) {}
    }

    private fun fingerprint(rawKey: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(rawKey)
        return "SHA256:" + Base64.getEncoder().withoutPadding().encodeToString(digest)
    }

    /** Pins host keys in Prefs via [checkPinnedKey]'s decision. */
    private class PinningRepository(val host: String, val port: Int) : HostKeyRepository {
        /** Fingerprint of the key from the last check() that returned ACCEPT_NEW. Used by
         *  [TofuUserInfo] via promptYesNo for TOFU verification. */
        var lastCheckedFingerprint: String? = null
        private fun key() = prefsKey(host, port)
        override fun getKnownHostsRepositoryID(): String = "kipass-pinned"
        /**
         * Returns no known keys, so JSch pins through check() alone and does not read a
         * known_hosts list.
         */
        override fun getHostKey(): Array<HostKey> = emptyArray()
        override fun getHostKey(host: String?, type: String?): Array<HostKey> = emptyArray()
        override fun remove(host: String?, type: String?) {}
        override fun remove(host: String?, type: String?, key: ByteArray?) {}
        /**
         * Takes the JSch return codes (OK, ACCEPT_NEW and MISMATCH share the values 0, 1, 2). It
         * ignores hostArg and keys on the configured host and port, so a pin is per host:port
         * pair, not per resolved name.
         */
        override fun check(hostArg: String, key: ByteArray): Int {
            val current = Base64.getEncoder().encodeToString(key)
            return checkPinnedKey(host, port, current).also { result ->
                // Only an unknown host records its fingerprint; a mismatch leaves it
                // unset so promptYesNo cannot accept a changed key.
                if (result == ACCEPT_NEW) {
                    // Only this branch sets the field, and the repository is new per session, so a
                    // non-null value means this connection saw an unpinned host. The SHA256 is
                    // over the raw key bytes, not the base64 text.
                    lastCheckedFingerprint = fingerprint(key)
                }
            }
        }
        override fun add(hostkey: HostKey, ui: UserInfo?) {
            // Called by JSch after promptYesNo returned true. The stored value is the same base64
            // encoding that check() compares against, e.g. both come from the same key bytes.
            Prefs.putString(key(), hostkey.key)
            // Mirror to the anchor.
            SftpHostKeyAnchor.write(key(), hostkey.key)
        }
    }
}
