package com.talvotro.kipass.kdbx

/**
 * In-memory security audit over the saved credentials. Excludes the Recycle Bin
 * and honours [KdbxEntry.qualityCheckEnabled]. It returns *which entries* need
 * attention, not any password.
 */
object SecurityAudit {

    /** Entries with a password but no TOTP, where the site is known to support 2FA. */
    fun missingTwoFactor(root: KdbxGroup, recycleBinUuid: String? = null): List<KdbxEntry> =
        collect(root, recycleBinUuid).filter {
            // Any non-empty "otp" field counts as two-factor already set up, whatever its content.
            it.password.isNotEmpty() && it.stringField("otp").isEmpty() &&
                TwoFactorDirectory.supportsTwoFactor(it.url)
        }

    /** Entries with an `http://`, `ftp://` or `ws://` URL. */
    fun insecureUrls(root: KdbxGroup, recycleBinUuid: String? = null): List<KdbxEntry> =
        collect(root, recycleBinUuid).filter { e ->
            e.allURLs.any { url ->
                val u = url.trim().lowercase()
                u.startsWith("http://") || u.startsWith("ftp://") || u.startsWith("ws://")
            }
        }

    /** Entries whose password hasn't been changed within [olderThanDays], oldest first. */
    fun stalePasswords(
        root: KdbxGroup,
        olderThanDays: Int = 365,
        now: Long = System.currentTimeMillis(),
        recycleBinUuid: String? = null,
    ): List<KdbxEntry> {
        // Multiplying by a Long literal keeps the day count from overflowing Int; 365 days gives a
        // cutoff 31,536,000,000 ms before now.
        val cutoff = now - olderThanDays * 86_400_000L
        // An entry with no modification time maps to Long.MAX_VALUE and so is never reported as
        // stale.
        return collect(root, recycleBinUuid)
            .filter { it.password.isNotEmpty() && (it.modifiedMillis ?: Long.MAX_VALUE) < cutoff }
            .sortedBy { it.modifiedMillis ?: 0L }
    }

    private fun collect(root: KdbxGroup, recycleBinUuid: String? = null): List<KdbxEntry> {
        val out = ArrayList<KdbxEntry>()
        fun walk(g: KdbxGroup) {
            // A null or empty recycle-bin id skips nothing; a match prunes that group's whole
            // subtree.
            if (!recycleBinUuid.isNullOrEmpty() && g.uuid == recycleBinUuid) return
            // Entries with quality checks off are dropped here, so no audit ever reports them.
            out.addAll(g.entries.filter { it.qualityCheckEnabled })
            g.subgroups.forEach(::walk)
        }
        walk(root)
        return out
    }
}
