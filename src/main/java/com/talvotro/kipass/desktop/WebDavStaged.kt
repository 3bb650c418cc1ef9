package com.talvotro.kipass.desktop

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * WebDAV "staged replace" so the vault is never overwritten in place:
 *
 *   PUT `<url>.kipass-tmp-<random>` -> verify size -> MOVE temp over the real `<url>`.
 *
 * If ANY step of the staged path cannot be done safely, [replace] returns false and the caller
 * must not do a direct (non-atomic) PUT of the real URL — it keeps the last-good remote so a
 * later successful save retries the safe path.
 *
 * [rawMove] sends the MOVE over a raw TLS socket.
 */
internal object WebDavStaged {
    const val SUFFIX = ".kipass-tmp"

    /** Server cannot do atomic MOVE at all -> caller must keep last-good (no direct PUT). */
    private val UNSUPPORTED = setOf(403, 405, 501)
    private val MOVE_OK = setOf(200, 201, 204)

    /** Sibling temp URL sharing the vault's directory: `<url>.kipass-tmp-<random>`. */
    fun tempUrl(url: String, random: String = randomSuffix()): String {
        val q = url.indexOf('?')
        // The suffix goes before any query string so the query still applies to the temp resource;
        // "a/v.kdbx?x=1" becomes "a/v.kdbx.kipass-tmp-ab12cd34?x=1".
        return if (q < 0) "$url$SUFFIX-$random" else url.substring(0, q) + "$SUFFIX-$random" + url.substring(q)
    }

    private fun randomSuffix(): String {
        // Four random bytes give eight hex characters, so concurrent saves are unlikely to share a
        // temp name.
        val b = ByteArray(4)
        SecureRandom().nextBytes(b)
        return b.joinToString("") { "%02x".format(it) }
    }

    /**
     * Stage-verify-MOVE. Returns true on success. Returns false when the server cannot do atomic
     * MOVE (caller keeps last-good, no direct PUT). Throws [DavStatusException]/IOException on a
     * hard error. Best-effort temp cleanup on every non-success path.
     */
    fun replace(ops: DavOps, url: String, data: ByteArray): Boolean {
        val temp = tempUrl(url)
        try {
            ops.put(temp, data)
        } catch (e: DavStatusException) {
            discard(ops, temp)
            if (e.code in UNSUPPORTED) return false
            throw e
        } catch (e: Exception) {
            // A failure other than an HTTP status (timeout, reset) is rethrown as it is; the temp
            // may or may not exist, so a delete is still tried.
            discard(ops, temp)
            throw e
        }
        // Verify the temp holds exactly the bytes we meant to write before promoting it.
        val held = runCatching { ops.length(temp) }.getOrNull()
        // A length the server cannot report (null) is not treated as a mismatch; only a known,
        // different size aborts before MOVE.
        if (held != null && held != data.size.toLong()) {
            discard(ops, temp)
            throw IOException("WebDAV staged upload verification failed ($held of ${data.size} bytes)")
        }
        val code = try {
            ops.move(temp, url)
        } catch (e: Exception) {
            discard(ops, temp)
            throw e
        }
        return when {
            code in MOVE_OK -> true
            // MOVE refused as unsupported leaves the real URL untouched, so the caller keeps the
            // last-good remote.
            code in UNSUPPORTED -> { discard(ops, temp); false }
            else -> { discard(ops, temp); throw DavStatusException(code, "WebDAV MOVE failed: HTTP $code") }
        }
    }

    /**
     * A URL made of pure ASCII: every byte outside the safe set is %-escaped.
     */
    internal fun asciiUrl(s: String): String {
        val keep = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!\$&'()*+,;=%"
        val sb = StringBuilder()
        for (b in s.toByteArray(Charsets.UTF_8)) {
            // Each UTF-8 byte is handled on its own, so "é" (C3 A9) becomes "%C3%A9"; a byte at
            // 0x80 or above sign-extends to a char above 0x80 and is always escaped.
            val c = b.toInt().toChar()
            if (c < 0x80.toChar() && keep.contains(c)) sb.append(c)
            else sb.append('%').append("%02X".format(b.toInt() and 0xFF))
        }
        return sb.toString()
    }

    /**
     * Pure, socket-free builder of the MOVE request, including the mandatory Destination header.
     */
    fun buildMoveRequest(from: URL, destination: String, authorization: String?): ByteArray {
        val rawPath = from.file.ifEmpty { "/" }
        val path = asciiUrl(rawPath)
        // The default HTTPS port is left out of Host, matching what a client normally sends for
        // port 443.
        val hostHeader = if (from.port == -1 || from.port == 443) from.host else "${from.host}:${from.port}"
        val sb = StringBuilder()
        sb.append("MOVE ").append(path).append(" HTTP/1.1\r\n")
        sb.append("Host: ").append(hostHeader).append("\r\n")
        if (authorization != null) sb.append("Authorization: ").append(authorization).append("\r\n")
        sb.append("Destination: ").append(asciiUrl(destination)).append("\r\n")
        sb.append("Overwrite: T\r\n")
        sb.append("Cache-Control: no-cache\r\n")
        sb.append("Content-Length: 0\r\n")
        sb.append("Connection: close\r\n\r\n")
        // Every part was made ASCII by asciiUrl or is a literal, so US_ASCII encodes it without
        // loss, apart from a non-ASCII authorization value.
        return sb.toString().toByteArray(Charsets.US_ASCII)
    }

    /** Pure status-line parser: the status code of `HTTP/1.x <code> <reason>`, or null. */
    fun parseStatusLine(line: String): Int? {
        // The limit of 3 keeps a reason phrase that contains spaces in one piece, so "HTTP/1.1 201
        // Created Now" yields 201.
        val parts = line.trim().split(' ', limit = 3)
        if (parts.size < 2 || !parts[0].startsWith("HTTP/")) return null
        return parts[1].toIntOrNull()
    }

    /**
     * Whether [host] matches any dNSName / iPAddress SAN entry of [cert].
     */
    fun hostMatches(host: String, cert: X509Certificate): Boolean {
        val sans = runCatching { cert.subjectAlternativeNames }.getOrNull() ?: return false
        // A colon marks an IPv6 literal; a dotted quad marks IPv4. Either way, only iPAddress SANs
        // are then checked and wildcards are never used.
        val isIp = host.contains(':') || host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))
        val h = host.lowercase().trimEnd('.')
        for (san in sans) {
            val type = san[0] as? Int ?: continue
            val value = (san[1] as? String)?.lowercase() ?: continue
            if (isIp) {
                // iPAddress SANs are compared in their string form.
                if (type == 7 && value == h) return true
                continue
            }
            // GeneralName type 2 is dNSName and 7 is iPAddress.
            if (type != 2) continue // dNSName only; other GeneralName kinds never match a host
            if (value == h) return true
            // Single leftmost-label wildcard (*.example.com): the wildcard covers exactly one
            // label and never matches an empty label.
            if (value.startsWith("*.") && value.length > 2) {
                val suffix = value.substring(1) // ".example.com"
                if (h.endsWith(suffix)) {
                    val first = h.substring(0, h.length - suffix.length)
                    // With "*.example.com", "a.example.com" matches, but "a.b.example.com" and
                    // ".example.com" do not.
                    if (!first.contains('.') && h.length > suffix.length) return true
                }
            }
        }
        return false
    }

    /**
     * Sends a bare `MOVE` over a TLS socket from [factory] and returns the HTTP status code.
     * Before any MOVE bytes are written, the peer leaf cert's SAN list must match [from]'s host.
     */
    fun rawMove(
        factory: SSLSocketFactory,
        from: URL,
        destination: String,
        authorization: String?,
        timeoutMs: Int = 30_000,
    ): Int {
        if (!from.protocol.equals("https", true)) throw IllegalArgumentException("WebDAV requires HTTPS")
        val port = if (from.port == -1) 443 else from.port
        // URL.host keeps the brackets of an IPv6 literal; the socket address and SAN comparison
        // need the bare address.
        val host = from.host.removePrefix("[").removeSuffix("]")
        val plain = Socket()
        plain.connect(InetSocketAddress(host, port), timeoutMs)
        plain.soTimeout = timeoutMs
        // Layers TLS over the already-connected plain socket; closing the TLS socket closes it too.
        factory.createSocket(plain, host, port, true).use { s ->
            val ss = s as SSLSocket
            ss.startHandshake()
            // The peer leaf cert must match the host before the request is sent.
            val leaf = ss.session.peerCertificates.firstOrNull() as? X509Certificate
            // The certificate chain is checked by the socket factory; hostname is not, so it is
            // checked here before any credentials are sent.
            if (leaf == null || !hostMatches(host, leaf)) {
                throw SSLPeerUnverifiedException("Hostname $host not verified")
            }
            val out = ss.outputStream
            out.write(buildMoveRequest(from, destination, authorization))
            out.flush()
            val line = ByteArrayOutputStream()
            val ins = ss.inputStream
            while (true) {
                // The status line is read one byte at a time up to LF and capped at 512 bytes, so
                // a server that never sends a newline cannot grow the buffer without bound.
                if (line.size() >= 512) break
                val b = ins.read()
                if (b < 0 || b == '\n'.code) break
                line.write(b)
            }
            val status = line.toString(Charsets.US_ASCII.name())
            return parseStatusLine(status) ?: throw IOException("Malformed WebDAV response to MOVE")
        }
    }

    private fun discard(ops: DavOps, temp: String) {
        runCatching { ops.delete(temp) } // best-effort; a failed cleanup leaves <vault>.kipass-tmp-*
    }
}
