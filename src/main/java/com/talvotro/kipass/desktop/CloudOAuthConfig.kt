package com.talvotro.kipass.desktop

import java.net.URLEncoder

/**
 * Per-provider OAuth 2.0 (PKCE) configuration — endpoints, default scopes,
 * and provider-specific extra authorization-request parameters (of which Box has
 * none). Client credentials are looked up in [CloudConfig].
 */
data class CloudOAuthConfig(
    val kind: CloudKind,
    val authorizeURL: String,
    val tokenURL: String,
    val scopes: List<String>,
    val extraAuthParams: Map<String, String>,
) {
    /**
     * Resolved on every access rather than stored, so the config keeps no credentials of its own.
     */
    val clientID: String get() = CloudConfig.clientID(kind)
    val clientSecret: String get() = CloudConfig.clientSecret(kind)

    /** Build the browser authorization URL for one sign-in / consent attempt. */
    fun authorizationURL(
        codeChallenge: String,
        state: String,
        redirectUri: String,
        forceLogin: Boolean = false,
    ): String {
        // Parameter order is fixed; every value passes through enc, so state and challenge may
        // hold any characters.
        val sb = StringBuilder(authorizeURL)
            .append("?client_id=").append(clientID.enc())
            .append("&response_type=code")
            .append("&redirect_uri=").append(redirectUri.enc())
            .append("&code_challenge=").append(codeChallenge.enc())
            .append("&code_challenge_method=S256")
            .append("&state=").append(state.enc())
        // Spaces between scopes become %20 after encoding, so two scopes are sent as "a%20b".
        if (scopes.isNotEmpty()) sb.append("&scope=").append(scopes.joinToString(" ").enc())
        // Extra parameters follow the scope in map order; Google's prompt=consent lands here on
        // every attempt.
        for ((k, v) in extraAuthParams) sb.append("&").append(k.enc()).append("=").append(v.enc())
        // With forceLogin on Google Drive, a second prompt parameter (login) is appended after the
        // consent one from extraAuthParams.
        if (forceLogin) {
            for ((k, v) in forceLoginParams()) sb.append("&").append(k.enc()).append("=").append(v.enc())
        }
        return sb.toString()
    }

    /**
     * Parameters that make the provider ask for credentials again; Box gets none, so forceLogin
     * changes nothing for it.
     */
    private fun forceLoginParams(): Map<String, String> = when (kind) {
        CloudKind.DROPBOX -> mapOf("force_reauthentication" to "true")
        CloudKind.GOOGLE_DRIVE, CloudKind.ONEDRIVE, CloudKind.SHAREPOINT -> mapOf("prompt" to "login")
        CloudKind.BOX -> emptyMap()
    }

    companion object {
        /**
         * The when is exhaustive over CloudKind, so adding a kind fails to compile until it has a
         * config here.
         */
        fun config(kind: CloudKind): CloudOAuthConfig = when (kind) {
            CloudKind.DROPBOX -> CloudOAuthConfig(
                kind = kind,
                authorizeURL = "https://www.dropbox.com/oauth2/authorize",
                tokenURL = "https://api.dropboxapi.com/oauth2/token",
                scopes = listOf("files.content.read", "files.content.write", "files.metadata.read"),
                extraAuthParams = mapOf("token_access_type" to "offline"),
            )
            CloudKind.GOOGLE_DRIVE -> CloudOAuthConfig(
                kind = kind,
                authorizeURL = "https://accounts.google.com/o/oauth2/v2/auth",
                tokenURL = "https://oauth2.googleapis.com/token",
                scopes = listOf("https://www.googleapis.com/auth/drive.file"),
                extraAuthParams = mapOf("access_type" to "offline", "prompt" to "consent"),
            )
            // OneDrive and SharePoint share endpoints and differ only in scopes; offline_access
            // asks for a refresh token.
            CloudKind.ONEDRIVE -> CloudOAuthConfig(
                kind = kind,
                authorizeURL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                tokenURL = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                scopes = listOf("Files.ReadWrite", "offline_access"),
                extraAuthParams = emptyMap(),
            )
            // Box sends no scope parameter at all, because the list is empty.
            CloudKind.BOX -> CloudOAuthConfig(
                kind = kind,
                authorizeURL = "https://account.box.com/api/oauth2/authorize",
                tokenURL = "https://api.box.com/oauth2/token",
                scopes = emptyList(),
                extraAuthParams = emptyMap(),
            )
            CloudKind.SHAREPOINT -> CloudOAuthConfig(
                kind = kind,
                authorizeURL = "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                tokenURL = "https://login.microsoftonline.com/common/oauth2/v2.0/token",
                scopes = listOf("Sites.ReadWrite.All", "offline_access"),
                extraAuthParams = emptyMap(),
            )
        }

        /** URL-encodes as UTF-8, with spaces written as %20 instead of +. */
        private fun String.enc(): String =
            URLEncoder.encode(this, "UTF-8").replace("+", "%20")
    }
}
