package com.talvotro.kipass.desktop

/**
 * The operating system's secret store, holding one secret per key (a base's absolute path, or a
 * fixed slot name): the Secret Service through `secret-tool` on Linux, the Keychain on macOS,
 * DPAPI behind Windows Hello on Windows. When the platform's store cannot be used, [instance] is
 * [NoopSecureStore], which reports [available] false and stores nothing.
 */
interface SecureStore {
    val available: Boolean

    /** Stores [secret] under [vaultPath], replacing any earlier one; false when it was not stored. */
    fun remember(vaultPath: String, secret: String): Boolean

    /** The secret stored under [vaultPath], or null; [reason] is the prompt text where the OS asks first. */
    fun recall(vaultPath: String, reason: String): String?

    fun forget(vaultPath: String)

    fun hasSecret(vaultPath: String): Boolean

    companion object {
        /** The store of this OS, chosen once; reached as `SecureStore.instance` or `SecureStore.getInstance()`. */
        @get:JvmName("instance")
        val instance: SecureStore by lazy {
            // A missing os.name becomes empty and falls to the Linux store.
            val os = System.getProperty("os.name").orEmpty().lowercase()
            // A store whose constructor throws, or that reports itself unavailable, is replaced by
            // [NoopSecureStore]. Callers therefore never get null.
            runCatching {
                when {
                    os.contains("win") -> WindowsSecureStore()
                    os.contains("mac") -> MacOSKeychainSecureStore()
                    else -> LinuxSecretServiceStore()
                }
            }.getOrNull()?.takeIf { it.available } ?: NoopSecureStore
        }

        /**
         * A plain getter for callers that cannot use the Kotlin property.
         */
        fun getInstance(): SecureStore = instance
    }
}
