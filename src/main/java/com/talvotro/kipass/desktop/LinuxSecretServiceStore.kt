package com.talvotro.kipass.desktop

import java.security.MessageDigest

/**
 * Linux secret store backed by the freedesktop Secret Service API, via the
 * `secret-tool` CLI. Secrets are stored under the `kipass` service, keyed by
 * a SHA-256 hash of the vault path.
 *
 * Availability: `secret-tool` present AND a DBus session → [available].
 * Any failure of the CLI is treated as "not stored" / "not found".
 */
class LinuxSecretServiceStore : SecureStore {

    private val service = "kipass"

    override val available: Boolean by lazy {
        // Both checks are computed once on first access; installing secret-tool or starting a
        // session bus later is not picked up.
        hasSecretTool() && !System.getenv("DBUS_SESSION_BUS_ADDRESS").isNullOrEmpty()
    }

    override fun remember(vaultPath: String, secret: String): Boolean = runCatching {
        val proc = ProcessBuilder(
            "secret-tool", "store", "--label=Kipass", "service", service, "account", account(vaultPath)
        ).redirectErrorStream(true).start()
        // Closing stdin ends the input so secret-tool can finish; without it waitFor would block
        // forever.
        proc.outputStream.use { it.write(secret.toByteArray(Charsets.UTF_8)) }
        proc.waitFor() == 0
    }.getOrDefault(false)

    /**
     * The reason argument is unused by this backend.
     */
    override fun recall(vaultPath: String, reason: String): String? = runCatching {
        val proc = ProcessBuilder("secret-tool", "lookup", "service", service, "account", account(vaultPath))
            .start()
        // Stdout is drained before waitFor so a full pipe cannot stall the child.
        val out = proc.inputStream.readBytes()
        // Only one trailing newline run is stripped; an empty result counts as no secret.
        if (proc.waitFor() != 0) null
        else out.toString(Charsets.UTF_8).trimEnd('\n').ifEmpty { null }
    }.getOrNull()

    override fun forget(vaultPath: String) {
        runCatching {
            ProcessBuilder("secret-tool", "clear", "service", service, "account", account(vaultPath))
                .start().waitFor()
        }
    }

    /**
     * Unlike recall, stderr is merged here, so any output with exit status 0 counts as stored.
     */
    override fun hasSecret(vaultPath: String): Boolean = runCatching {
        val proc = ProcessBuilder("secret-tool", "lookup", "service", service, "account", account(vaultPath))
            .redirectErrorStream(true).start()
        val out = proc.inputStream.readBytes()
        proc.waitFor() == 0 && out.isNotEmpty()
    }.getOrDefault(false)

    private fun hasSecretTool(): Boolean = runCatching {
        ProcessBuilder("sh", "-c", "command -v secret-tool")
            .redirectErrorStream(true).start().waitFor() == 0
    }.getOrDefault(false)

    /**
     * The account is 64 lowercase hex chars, two per digest byte, so any path maps to a fixed-size
     * key.
     */
    private fun account(vaultPath: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(vaultPath.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
}
