package com.talvotro.kipass.desktop

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Cliente de tokens OAuth da nuvem. Envia as requisições como form-urlencoded;
 * o `client_secret` só entra na requisição se [CloudOAuthConfig.clientSecret] não
 * estiver vazio. Resposta esperada: [access_token, refresh_token?, expires_in?].
 */
object CloudTokenService {

    /** Troca o código de autorização (com o verifier PKCE) por tokens. */
    fun exchange(config: CloudOAuthConfig, code: String, verifier: String, redirectUri: String): CloudTokens {
        val params = linkedMapOf(
            "grant_type" to "authorization_code",
            "code" to code,
            "redirect_uri" to redirectUri,
            "client_id" to config.clientID,
            "code_verifier" to verifier,
        )
        // O scope só vai no body para o OneDrive.
        if (config.scopes.isNotEmpty() && config.kind == CloudKind.ONEDRIVE) {
            params["scope"] = config.scopes.joinToString(" ")
        }
        config.clientSecret.takeIf { it.isNotEmpty() }?.let { params["client_secret"] = it }
        return post(config, params)
    }

    /** Renova um access token a partir do refresh token. */
    fun refresh(config: CloudOAuthConfig, refreshToken: String): CloudTokens {
        val params = linkedMapOf(
            "grant_type" to "refresh_token",
            "refresh_token" to refreshToken,
            "client_id" to config.clientID,
        )
        config.clientSecret.takeIf { it.isNotEmpty() }?.let { params["client_secret"] = it }
        val t = post(config, params)
        // refresh_token ausente na resposta: reaproveita o atual.
        return if (t.refreshToken == null) t.copy(refreshToken = refreshToken) else t
    }

    private fun post(config: CloudOAuthConfig, params: Map<String, String>): CloudTokens {
        // Only the values are encoded. The keys are fixed ASCII names that need no encoding.
        val body = params.entries.joinToString("&") { (k, v) -> "$k=${URLEncoder.encode(v, "UTF-8")}" }
            .toByteArray(Charsets.UTF_8)
        val conn = URL(config.tokenURL).openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.connectTimeout = 30_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
        // The body has to be written before responseCode is read, because reading the code sends
        // the request.
        conn.outputStream.use { it.write(body) }

        val code = conn.responseCode
        // On non-2xx codes, inputStream throws, so the body is read from errorStream instead. That
        // stream can be null, which gives an empty body.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.use { it.readBytes() } ?: ByteArray(0)
        conn.disconnect()
        if (code !in 200..299) {
            // The error body is capped at 300 characters to keep the exception message short.
            val text = String(data, Charsets.UTF_8).take(300)
            throw CloudException(CloudException.Kind.HTTP, "HTTP $code $text")
        }
        val obj = runCatching { JSONObject(String(data, Charsets.UTF_8)) }.getOrNull()
            ?: throw CloudException(CloudException.Kind.DECODING, "token")
        val access = obj.optString("access_token", "").ifEmpty {
            throw CloudException(CloudException.Kind.DECODING, "no access_token")
        }
        // A JSON null or a missing refresh_token yields null, so refresh() keeps the current
        // refresh token.
        val refresh = if (obj.isNull("refresh_token")) null else obj.optString("refresh_token", null)
        // Example: expires_in 3600 sets the expiry to now plus 3,600,000 ms. It is missing means
        // the expiry is unknown, and isExpired stays false.
        val expiry = obj.takeIf { it.has("expires_in") }?.let {
            System.currentTimeMillis() + (it.getDouble("expires_in") * 1000).toLong()
        }
        return CloudTokens(config.kind, access, refresh, expiry)
    }
}
