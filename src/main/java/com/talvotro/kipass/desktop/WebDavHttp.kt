package com.talvotro.kipass.desktop

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Base64
import javax.net.ssl.HttpsURLConnection

/** A WebDAV request answered with an HTTP status that is not a success. */
class DavStatusException(val code: Int, message: String) : IOException(message)

/** The requests [WebDavStaged.replace] makes against one WebDAV server. */
interface DavOps {
    fun put(url: String, data: ByteArray)

    /** The stored size of [url], or null when the server does not say. */
    fun length(url: String): Long?

    /** Moves [from] over [to] and returns the HTTP status. */
    fun move(from: String, to: String): Int

    fun delete(url: String)
}

/**
 * [DavOps] over HTTPS with basic authentication; the server certificate must match its pin in
 * [WebDavTofu].
 */
internal class HttpDavOps(private val user: String, private val pass: String) : DavOps {
    /**
     * With both user and pass empty, no Authorization header is sent. If either one is set, Basic
     * credentials are sent.
     */
    private val authorization: String? =
        if (user.isEmpty() && pass.isEmpty()) null
        else "Basic " + Base64.getEncoder().encodeToString("$user:$pass".toByteArray(Charsets.UTF_8))

    fun open(url: String, method: String): HttpURLConnection {
        val u = URL(WebDavStaged.asciiUrl(url))
        // Plain HTTP is refused before connecting, so credentials never travel unencrypted and the
        // cast below always holds.
        if (!u.protocol.equals("https", true)) throw IllegalArgumentException("WebDAV requires HTTPS")
        val c = u.openConnection() as HttpsURLConnection
        // A URL without a port uses 443, so the pin is looked up by host and effective port.
        c.sslSocketFactory = WebDavTofu.socketFactory(u.host, if (u.port == -1) 443 else u.port)
        c.requestMethod = method
        c.connectTimeout = 30_000
        c.readTimeout = 60_000
        authorization?.let { c.setRequestProperty("Authorization", it) }
        return c
    }

    private fun check(c: HttpURLConnection, method: String): HttpURLConnection {
        val code = c.responseCode
        // Any status outside 2xx throws with its code, redirects included.
        if (code !in 200..299) throw DavStatusException(code, "WebDAV $method failed: HTTP $code")
        return c
    }

    fun get(url: String): ByteArray = check(open(url, "GET"), "GET").inputStream.use { it.readBytes() }

    override fun put(url: String, data: ByteArray) {
        val c = open(url, "PUT")
        c.doOutput = true
        // Fixed-length streaming sends Content-Length and writes the body without buffering it
        // again.
        c.setFixedLengthStreamingMode(data.size)
        c.setRequestProperty("Content-Type", "application/octet-stream")
        c.outputStream.use { it.write(data) }
        check(c, "PUT").disconnect()
    }

    override fun length(url: String): Long? {
        val c = check(open(url, "HEAD"), "HEAD")
        // A length of -1 means the server gave no size, which maps to null.
        return c.contentLengthLong.takeIf { it >= 0 }.also { c.disconnect() }
    }

    override fun move(from: String, to: String): Int {
        val u = URL(WebDavStaged.asciiUrl(from))
        val factory = WebDavTofu.socketFactory(u.host, if (u.port == -1) 443 else u.port)
        // HttpURLConnection rejects MOVE as a request method, so the move goes through rawMove
        // with the same pinned socket factory.
        return WebDavStaged.rawMove(factory, u, to, authorization)
    }

    override fun delete(url: String) {
        check(open(url, "DELETE"), "DELETE").disconnect()
    }
}

/** Downloads the file at [url] from a WebDAV server. */
fun webDavGet(url: String, user: String, pass: String): ByteArray = pinChecked(url) { HttpDavOps(user, pass).get(url) }

/**
 * Replaces the file at [url] through a staged upload ([WebDavStaged.replace]); a server that
 * cannot move atomically keeps its last good copy and the save reports it.
 */
fun webDavPut(url: String, user: String, pass: String, data: ByteArray) {
    // A false result from replace means the server could not move the upload into place.
    if (!pinChecked(url) { WebDavStaged.replace(HttpDavOps(user, pass), url, data) }) {
        throw IOException("The WebDAV server cannot replace the file safely (no MOVE); it keeps its last copy")
    }
}

/** Runs [block]; a certificate that no longer matches its pin comes back as [WebDavCertificateChangedException]. */
private fun <T> pinChecked(url: String, block: () -> T): T = try {
    block()
} catch (e: Exception) {
    // Any failure other than a pin mismatch is rethrown unchanged.
    if (!WebDavTofu.isPinMismatch(e)) throw e
    throw WebDavCertificateChangedException(URL(WebDavStaged.asciiUrl(url)).host)
}
