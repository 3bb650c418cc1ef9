package com.talvotro.kipass.desktop

/**
 * Supplies an access token for a provider, refreshing it when it has expired
 * and a refresh token is available. Throws [CloudException] if the provider
 * is not signed in or the refresh fails.
 */
class CloudSession(val kind: CloudKind, private val account: String) {
    private val config = CloudOAuthConfig.config(kind)
    /**
     * Tokens saved for a different provider under the same account count as not signed in, so
     * construction throws.
     */
    private var tokens: CloudTokens = CloudTokenStore.load(account)
        ?.takeIf { it.provider == kind }
        ?: throw CloudException(CloudException.Kind.NOT_SIGNED_IN, kind.displayName)

    /** A valid access token, refreshing first if expired. Blocking. */
    @Throws(CloudException::class)
    fun accessToken(): String {
        val rt = tokens.refreshToken
        // An expired token with no refresh token is returned unchanged and left for the request to
        // reject.
        if (tokens.isExpired && rt != null) {
            val fresh = try {
                CloudTokenService.refresh(config, rt)
            } catch (e: Exception) {
                // The original error is dropped; callers see only the provider name.
                throw CloudException(CloudException.Kind.TOKEN_REFRESH_FAILED, kind.displayName)
            }
            // Kept in memory before being saved, so a failed save still leaves this session
            // usable.
            tokens = fresh
            CloudTokenStore.save(account, fresh)
        }
        return tokens.accessToken
    }
}
