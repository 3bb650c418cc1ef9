/*
 * Builds form-encoded OAuth token requests, either an authorization-code exchange carrying the
 * PKCE verifier or a refresh-token grant. Both paths go through post, which sends the form to
 * config.tokenURL and turns the JSON reply into CloudTokens. Non-2xx replies and replies without
 * an access token become CloudException.
 */
package com.talvotro.kipass.desktop

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

/**
 * OAuth token exchange and refresh against the cloud provider's token
 * endpoint (`config.tokenURL`).
 */
object CloudTokenService {

    /** Exchange a PKCE authorization code for tokens. */
    fun exchange(config: CloudOAuthConfig, code: String, verifier: String, redirectUri: String): CloudTokens {
        val form = linkedMapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to redirectUri,
            "client_id" to config.clientID,
            "code_verifier" to verifier,
        )
        // Scope is sent only for ONEDRIVE and only if scopes exist, space-joined, so ["a","b"]
        // becomes "a b".
        if (config.scopes.isNotEmpty() && config.kind == CloudKind.ONEDRIVE) {
            form["scope"] = config.scopes.joinToString(" ")
        }
        // An empty secret is left out of the form entirely rather than sent blank.
        config.clientSecret.takeIf { it.isNotEmpty() }?.let { form["client_secret"] = it }
        return post(config, form)
    }

    /** Refresh an access token; returns a new [CloudTokens] (refresh token may rotate). */
    fun refresh(config: CloudOAuthConfig, refreshToken: String): CloudTokens {
        val form = linkedMapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to config.clientID,
        )
        config.clientSecret.takeIf { it.isNotEmpty() }?.let { form["client_secret"] = it }
        val tokens = post(config, form)
        // When the reply omits refresh_token, the old one is kept so later refreshes still work.
        return if (tokens.refreshToken == null) tokens.copy(refreshToken = refreshToken) else tokens
    }

    private fun post(config: CloudOAuthConfig, form: Map<String, String>): CloudTokens {
        // Only values are URL-encoded; keys are written as is.
        val body = form.entries.joinToString("&") { "${it.key}=${URLEncoder.encode(it.value, "UTF-8")}" }
            .toByteArray(Charsets.UTF_8)
        val conn = (URI(config.tokenURL).toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            doOutput = true
            connectTimeout = 30_000
            readTimeout = 30_000
            setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        }
        conn.outputStream.use { it.write(body) }
        val code = conn.responseCode
        // Error bodies come from errorStream; a null stream leaves an empty body.
        val data = (if (code in 200..299) conn.inputStream else conn.errorStream)?.use { it.readBytes() }
            ?: ByteArray(0)
        conn.disconnect()
        if (code !in 200..299) {
            // The body in the message is cut to its first 300 characters.
            throw CloudException(CloudException.Kind.HTTP, "HTTP $code ${String(data, Charsets.UTF_8).take(300)}")
        }
        val json = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull()
            ?: throw CloudException(CloudException.Kind.DECODING, "token")
        // A missing or empty access_token is a DECODING error.
        val access = json.optString("access_token", "").ifEmpty {
            throw CloudException(CloudException.Kind.DECODING, "no access_token")
        }
        return CloudTokens(
            provider = config.kind,
            accessToken = access,
            refreshToken = if (json.isNull("refresh_token")) null else json.optString("refresh_token", null),
            expiryEpochMs = if (json.has("expires_in")) {
                // Turns expires_in seconds into an absolute epoch time; 3600 gives now plus
                // 3,600,000 ms.
                System.currentTimeMillis() + (json.getDouble("expires_in") * 1000).toLong()
            } else null,
        )
    }
}
