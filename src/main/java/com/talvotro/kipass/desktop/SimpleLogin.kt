/*
 * Keeps a SimpleLogin API key and uses it to request a new random alias over HTTPS. The key goes
 * to the secure store when one is available, otherwise to plain preferences. Writes blank the
 * preference whenever the store holds the key, and reads try the store first. createRandomAlias
 * needs a saved key and returns the alias or a failure.
 */
package com.talvotro.kipass.desktop

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import org.json.JSONObject

object SimpleLogin {
  private const val KEY_SLOT = "@simplelogin-apikey"
  private const val BASE = "https://app.simplelogin.io"
  /**
   * Built on first use, then shared by every request.
   */
  private val http by lazy {
    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
  }

  fun hasApiKey(): Boolean =
    (SecureStore.instance.available && SecureStore.instance.hasSecret(KEY_SLOT)) ||
      Prefs.getString("simplelogin_apikey", "").isNotEmpty()

  fun setApiKey(key: String) {
    val k = key.trim()
    if (SecureStore.instance.available) {
      SecureStore.instance.remember(KEY_SLOT, k)
      // Blanks any plain-text copy so it does not linger beside the secured key.
      Prefs.putString("simplelogin_apikey", "")
    } else {
      Prefs.putString("simplelogin_apikey", k)
    }
  }

  fun clearApiKey() {
    if (SecureStore.instance.available) SecureStore.instance.forget(KEY_SLOT)
    Prefs.putString("simplelogin_apikey", "")
  }

  // Secure store first, plain preferences as fallback
  private fun apiKey(): String? =
    SecureStore.instance.takeIf { it.available }?.recall(KEY_SLOT, "SimpleLogin")
      ?.takeIf { it.isNotEmpty() }
      ?: Prefs.getString("simplelogin_apikey", "").takeIf { it.isNotEmpty() }

  fun createRandomAlias(note: String? = null, hostname: String? = null): Result<String> {
    // A missing key fails before any network call is made.
    val key = apiKey() ?: return Result.failure(IllegalStateException("no-api-key"))
    return runCatching {
      // A null or blank hostname leaves the query empty; otherwise it is URL-encoded.
      val q = if (!hostname.isNullOrBlank()) "?hostname=${URLEncoder.encode(hostname, "UTF-8")}" else ""
      val body = JSONObject().apply {
        if (!note.isNullOrBlank()) put("note", note)
      }.toString()
      val req = HttpRequest.newBuilder(URI.create("$BASE/api/alias/random/new$q"))
        .header("Authentication", key)
        .header("Content-Type", "application/json")
        .timeout(Duration.ofSeconds(30))
        .POST(HttpRequest.BodyPublishers.ofString(body))
        .build()
      val resp = http.send(req, HttpResponse.BodyHandlers.ofString())
      // Any status outside 200–201 fails, e.g. 401 becomes "HTTP 401".
      if (resp.statusCode() !in 200..201) throw IllegalStateException("HTTP ${resp.statusCode()}")
      val json = JSONObject(resp.body())
      // A missing or empty alias field fails instead of returning an empty string.
      json.optString("alias").ifEmpty { throw IllegalStateException("no alias in response") }
    }
  }

}
