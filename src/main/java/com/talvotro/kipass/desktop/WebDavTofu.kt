package com.talvotro.kipass.desktop

import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.Base64
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * Trust-on-first-use certificate pinning for WebDAV.
 *
 * The first connection to a host and port pins the SHA-256 hash of the
 * server's public key; every later connection must present the same key or
 * the connection is refused as a possible interception.
 *
 * The factory returned here wraps the platform's default trust chain rather
 * than replacing it: the platform check runs first and the pin is checked on
 * top. A server that legitimately changes its key needs its pin reset with
 * [forget].
 */
object WebDavTofu {
    /**
     * One pin per host and port, so the same host on another port is pinned separately and needs
     * its own reset.
     */
    private fun key(host: String, port: Int) = "webdav_certpin_${host}_$port"

    fun pinned(host: String, port: Int): Boolean =
        Prefs.getString(key(host, port), "").isNotEmpty() ||
            WebDavPinAnchor.read(key(host, port)) != null

    fun forget(host: String, port: Int) {
        Prefs.remove(key(host, port))
        WebDavPinAnchor.clear(key(host, port))
    }

    internal fun checkPin(host: String, port: Int, spki: String) {
        val k = key(host, port)
        val fromPrefs = Prefs.getString(k, "")
        // Preferences win when both hold a pin; the anchor is only consulted when the preference
        // is empty, so a lost preference still enforces the old pin.
        val effective = fromPrefs.ifEmpty { WebDavPinAnchor.read(k).orEmpty() }
        if (effective.isEmpty()) {
            // First contact — pin it (trust on first use), in both the preferences and the anchor.
            Prefs.putString(k, spki)
            WebDavPinAnchor.write(k, spki)
            return
        }
        // A mismatch is refused even if the platform chain check passed, since this runs after it.
        if (effective != spki) throw PinMismatch(host)
        // Only reached when the key matched, so the preference is refilled with the same value the
        // anchor already holds.
        if (fromPrefs.isEmpty()) Prefs.putString(k, spki) // restore preference from anchor
    }

    fun socketFactory(host: String, port: Int): SSLSocketFactory {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null keystore makes the factory use the platform's default trusted roots.
        tmf.init(null as KeyStore?)
        val manager = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        val pinning = object : X509TrustManager {
            override fun getAcceptedIssuers(): Array<X509Certificate> = manager.acceptedIssuers
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) =
                manager.checkClientTrusted(chain, authType)

            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
                manager.checkServerTrusted(chain, authType) // platform trust first
                // Hashes the leaf's whole encoded public key, so a renewed certificate with the
                // same key still matches.
                val spki = Base64.getEncoder().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(chain[0].publicKey.encoded)
                )
                checkPin(host, port, spki)
            }
        }
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, arrayOf<TrustManager>(pinning), SecureRandom())
        return ctx.socketFactory
    }

    /**
     * Walks the cause chain because the TLS stack may wrap the thrown mismatch in other
     * exceptions.
     */
    fun isPinMismatch(e: Throwable): Boolean {
        var c: Throwable? = e
        while (c != null) {
            if (c is PinMismatch) return true
            c = c.cause
        }
        return false
    }

    private class PinMismatch(host: String) : CertificateException(
        "WebDAV certificate changed for $host — refusing connection (possible interception)"
    )
}
