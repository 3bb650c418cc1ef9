package com.talvotro.kipass.desktop

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONObject

/**
 * Minimal SimpleLogin client talking to simplelogin.io directly.
 */
object SimpleLogin {
    private const val BASE = "https://app.simplelogin.io"
    private const val KEY_SLOT = "@simplelogin-apikey"
    private val http: HttpClient by lazy {
        HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
    }

    /**
     * A key counts as present if either the secure store slot or the plain preference holds a
     * value.
     */
    fun hasApiKey(): Boolean =
        (SecureStore.getInstance().available && SecureStore.getInstance().hasSecret(KEY_SLOT)) ||
        Prefs.getString("simplelogin_apikey", "").isNotEmpty()

    fun setApiKey(key: String) {
        val k = key.trim()
        if (SecureStore.getInstance().available) {
            SecureStore.getInstance().remember(KEY_SLOT, k)
            // Blanks the preference copy so that, once the secure store holds the key, it lives in
            // only one place.
            Prefs.putString("simplelogin_apikey", "")
        } else Prefs.putString("simplelogin_apikey", k)
    }

    fun clearApiKey() {
        if (SecureStore.getInstance().available) SecureStore.getInstance().forget(KEY_SLOT)
        // Cleared even when the secure store is available, so a key left over in preferences is
        // removed too.
        Prefs.putString("simplelogin_apikey", "")
    }

    /**
     * Secure store first; an empty or missing value there falls back to the preference, and null
     * means neither holds a non-empty key.
     */
    private fun apiKey(): String? =
        SecureStore.getInstance().let { if (it.available) it.recall(KEY_SLOT, "SimpleLogin") else null }
            ?.takeIf { it.isNotEmpty() }
            ?: Prefs.getString("simplelogin_apikey", "").takeIf { it.isNotEmpty() }

    /**
     * Creates a new random alias and returns its address. `note` is sent as the alias note;
     * `hostname` is passed as the `hostname` query parameter.
     */
    fun createRandomAlias(note: String? = null, hostname: String? = null): Result<String> = runCatching {
        val key = apiKey() ?: error("no-api-key")
        // A null or blank hostname leaves out the query string entirely.
        val q = if (!hostname.isNullOrBlank()) "?hostname=${URLEncoder.encode(hostname, "UTF-8")}" else ""
        val body = JSONObject().apply { if (!note.isNullOrBlank()) put("note", note) }.toString()
        val req = HttpRequest.newBuilder(URI.create("$BASE/api/alias/random/new$q"))
            .header("Authentication", key)
            .header("Content-Type", "application/json")
            .timeout(Duration.ofSeconds(30))
            .POST(HttpRequest.BodyPublishers.ofString(body))
            .build()
        val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
        // Only 200 and 201 count as success; any other status ends up as a failed Result.
        if (resp.statusCode() !in 200..201) error("HTTP ${resp.statusCode()}")
        val alias = JSONObject(resp.body()).optString("alias")
        check(alias.isNotEmpty()) { "no alias in response" }
        alias
    }
}
