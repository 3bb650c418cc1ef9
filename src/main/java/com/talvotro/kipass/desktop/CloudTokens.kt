package com.talvotro.kipass.desktop

/**
 * Tokens OAuth do provedor. `access_token` + `refresh_token`; expiração em
 * epoch-millis (`null` se o provedor não informar).
 */
data class CloudTokens(
    val provider: CloudKind,
    val accessToken: String,
    val refreshToken: String?,
    /** Epoch-millis da expiração do access_token (`null` = desconhecido/sem expiração). */
    val expiryEpochMs: Long?,
) {
    /** Verdadeiro se o access_token já expirou (com 60 s de tolerância). */
    val isExpired: Boolean get() = expiryEpochMs?.let { System.currentTimeMillis() >= it - 60_000 } ?: false
}
