package com.talvotro.kipass.desktop

/** No-op implementation for when no platform secure store is available. */
object NoopSecureStore : SecureStore {
    /**
     * Every call reports failure or absence, so callers can treat this store like any other and
     * simply find nothing saved.
     */
    override val available: Boolean = false
    override fun remember(vaultPath: String, secret: String): Boolean = false
    override fun recall(vaultPath: String, reason: String): String? = null
    override fun forget(vaultPath: String) {}
    override fun hasSecret(vaultPath: String): Boolean = false
}
