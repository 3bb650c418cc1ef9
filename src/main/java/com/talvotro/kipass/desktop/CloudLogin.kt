package com.talvotro.kipass.desktop

import java.awt.Desktop
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import com.sun.net.httpserver.HttpServer

/**
 * Desktop OAuth sign-in via the system browser + a one-shot loopback receiver,
 * using the authorization-code + PKCE loopback flow.
 *
 * Tokens are saved under the keyring account "session-<kind>".
 */
object CloudLogin {

    /** Fixed loopback port for the redirect. */
    const val LOOPBACK_PORT = 53682

    /** Redirect URI to register on each provider's app registration. */
    fun redirectUri(): String = "http://127.0.0.1:$LOOPBACK_PORT/"

    fun sessionAccount(kind: CloudKind): String = "session-${kind.id}"

    /**
     * Open the system browser and complete the sign-in (BLOCKING). Blocks up to
     * [timeoutSec] for the loopback redirect, then exchanges the authorization
     * code (PKCE) and persists tokens. If the browser can't be opened, returns a
     * NOT_SIGNED_IN failure.
     */
    fun signIn(kind: CloudKind, timeoutSec: Long = 300, forceLogin: Boolean = true): Result<Unit> {
        val config = CloudOAuthConfig.config(kind)
        // Drive is refused here even when a client id is set.
        if (config.clientID.isEmpty()) return Result.failure(CloudException(CloudException.Kind.NOT_CONFIGURED, kind.displayName))
        if (kind == CloudKind.GOOGLE_DRIVE) return Result.failure(CloudException(CloudException.Kind.NOT_CONFIGURED, kind.displayName))

        val pkce = PKCE()
        // The state is 16 random bytes, base64url-encoded, so it cannot be guessed from outside
        // the browser.
        val stateBytes = ByteArray(16).also { SecureRandom().nextBytes(it) }
        val state = PKCE.b64url(stateBytes)
        val redirect = redirectUri()

        val future = CompletableFuture<Map<String, String>>()
        // The fixed port must match the registered redirect URI; if another process holds it,
        // sign-in fails rather than picking another port.
        val server = try {
            HttpServer.create(InetSocketAddress("127.0.0.1", LOOPBACK_PORT), 0)
        } catch (e: Exception) {
            return Result.failure(CloudException(CloudException.Kind.NOT_SIGNED_IN, "loopback port busy"))
        }
        server.createContext("/") { ex ->
            val params = queryParams(ex.requestURI.rawQuery)
            val html = "<html><body style='font-family:sans-serif'><h3>Kipass</h3><p>You can close this window and return to Kipass.</p></body></html>"
            val bytes = html.toByteArray()
            ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
            // The first request to any path completes the future; later requests get the same page
            // but cannot change the result.
            future.complete(params)
        }
        // A null executor runs the handler on the server's own dispatch thread.
        server.executor = null
        server.start()

        try {
            val authUrl = config.authorizationURL(pkce.challenge, state, redirect, forceLogin)
            if (!openBrowser(authUrl)) {
                return Result.failure(CloudException(CloudException.Kind.NOT_SIGNED_IN, "browser"))
            }
            // A timeout or interruption while waiting is reported as CANCELLED, not as a failed
            // sign-in.
            val params = try {
                future.get(timeoutSec, TimeUnit.SECONDS)
            } catch (e: Exception) {
                return Result.failure(CloudException(CloudException.Kind.CANCELLED, "timeout"))
            }
            val err = params["error"]
            val code = params["code"]
            val returnedState = params["state"]
            if (err != null || code == null) {
                return Result.failure(CloudException(CloudException.Kind.NOT_SIGNED_IN, err ?: "no code"))
            }
            // A reply whose state differs from the one sent for this attempt is rejected even when
            // it carries a code.
            if (returnedState != state) {
                return Result.failure(CloudException(CloudException.Kind.NOT_SIGNED_IN, "state mismatch"))
            }
            return finishExchange(config, code, pkce.verifier, redirect, kind)
        } finally {
            server.stop(0)
        }
    }

    /** Exchange a code pasted by hand (fallback when the browser can't open). */
    fun exchangePastedCode(kind: CloudKind, code: String, verifier: String): Result<Unit> {
        val config = CloudOAuthConfig.config(kind)
        // The code is trimmed to drop whitespace picked up when pasting; the verifier must be the
        // one returned by manualAuthURL.
        return finishExchange(config, code.trim(), verifier, redirectUri(), kind)
    }

    /** The manual auth URL + verifier used by the paste-the-code fallback. */
    fun manualAuthURL(kind: CloudKind): Pair<String, String>? {
        val config = CloudOAuthConfig.config(kind)
        if (config.clientID.isEmpty() || kind == CloudKind.GOOGLE_DRIVE) return null
        val pkce = PKCE()
        val stateBytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val state = PKCE.b64url(stateBytes)
        // The state is not returned, so the pasted code is never checked against it.
        val url = config.authorizationURL(pkce.challenge, state, redirectUri())
        return url to pkce.verifier
    }

    private fun finishExchange(
        config: CloudOAuthConfig, code: String, verifier: String, redirect: String, kind: CloudKind,
    ): Result<Unit> = try {
        val tokens = CloudTokenService.exchange(config, code, verifier, redirect)
        // Tokens are saved only after a successful exchange; any exception is returned as the
        // failure.
        CloudTokenStore.save(sessionAccount(kind), tokens)
        Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(e)
    }

    private fun openBrowser(url: String): Boolean {
        return try {
            // Any error while launching the browser, including a headless environment, becomes
            // false.
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                Desktop.getDesktop().browse(URI(url)); true
            } else false
        } catch (t: Throwable) { false }
    }

    private fun queryParams(raw: String?): Map<String, String> {
        if (raw.isNullOrEmpty()) return emptyMap()
        return raw.split("&").mapNotNull { pair ->
            val i = pair.indexOf('=')
            // Pairs with no '=' or an empty key are dropped; if a key repeats, the last value
            // wins.
            if (i <= 0) null else URLDecoder.decode(pair.substring(0, i), "UTF-8") to
                URLDecoder.decode(pair.substring(i + 1), "UTF-8")
        }.toMap()
    }
}
