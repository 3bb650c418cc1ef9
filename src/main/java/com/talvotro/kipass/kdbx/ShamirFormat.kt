package com.talvotro.kipass.kdbx

/**
 * The secret-sharing dialect a backup/restore plan uses. All three produce the
 * same kind of output — `splitKey(masterKey, k, n)` returns the share texts
 * and `combineKey(parts)` rebuilds the master key — so the backup/restore flows
 * stay format-agnostic; only these two operations touch the sharing code.
 *
 * [byte] and [wireName] identify the dialect; [fromByte] and [fromWire] map them back.
 */
enum class ShamirFormat(val byte: Int, val wireName: String) {
    /** SSSS-style shares. */
    SSSS(0x00, "ssss"),

    /** gfshare-style shares. */
    GFSHARE(0x01, "gfshare"),

    /** SLIP-39 phrase shares. */
    SLIP39(0x02, "slip39");

    /** Split [key] into `n` shares where any `k` reconstruct it. Returns the share texts. */
    fun splitKey(key: ByteArray, k: Int, n: Int): List<String> = when (this) {
        // SSSS shares are written in hex, and combine reads them back with the same flag set to
        // true.
        SSSS -> SsssSharing.split(key, k, n, hex = true)
        GFSHARE -> SecretSharing.split(key, k, n).map(SecretSharing::shareText)
        SLIP39 -> Slip39.split(key, k, n)
    }

    /** Reconstruct the key from share texts produced by [splitKey]. */
    fun combineKey(parts: List<String>): ByteArray = when (this) {
        SSSS -> SsssSharing.combine(parts, true)
        GFSHARE -> {
            val shares = parts.mapNotNull { SecretSharing.parseShareText(it) }
            // Any share text that fails to parse rejects the whole set rather than combining the
            // rest.
            if (shares.size != parts.size) throw RecoveryShares.RecoveryException(RecoveryShares.ErrorKind.MALFORMED_PARTS)
            SecretSharing.combine(shares)
        }
        SLIP39 -> Slip39.combine(parts)
    }

    /**
     * Byte and wire name values must stay unique and unchanged, or stored plans map to the wrong
     * dialect.
     */
    companion object {
        /**
         * Unknown bytes or wire names give null instead of throwing, so callers decide how to
         * reject them.
         */
        fun fromByte(b: Int): ShamirFormat? = values().firstOrNull { it.byte == b }
        fun fromWire(name: String): ShamirFormat? = values().firstOrNull { it.wireName == name }

        /** All dialects, in declaration order. */
        val ALL: List<ShamirFormat> get() = values().toList()
    }
}
