package com.talvotro.kipass.desktop

import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/** Tiny HttpURLConnection helpers with Bearer auth. */
object CloudHTTP {

    /**
     * The token is fetched before the connection opens; a 30 s connect and 60 s read timeout bound
     * each call.
     */
    fun send(
        session: CloudSession,
        urlStr: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: ByteArray? = null,
    ): ByteArray {
        val token = session.accessToken()
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.requestMethod = method
        conn.instanceFollowRedirects = true
        conn.connectTimeout = 30_000
        conn.readTimeout = 60_000
        conn.setRequestProperty("Authorization", "Bearer $token")
        for ((k, v) in headers) conn.setRequestProperty(k, v)
        if (body != null) conn.doOutput = true

        if (body != null) {
            conn.outputStream.use { it.write(body) }
        }

        val code = conn.responseCode
        // Non-2xx replies are read from errorStream, which can be null when the server sent no
        // body; that case yields an empty array.
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val data = stream?.use { it.readBytes() } ?: ByteArray(0)
        conn.disconnect()

        // The message holds the status code plus at most 300 characters of the body, so a large
        // error page does not flood logs.
        if (code !in 200..299) {
            throw CloudException(CloudException.Kind.HTTP, "HTTP $code " + String(data).take(300))
        }
        return data
    }

    /**
     * Any parse failure, including an empty or non-object body, is reported as DECODING with no
     * detail.
     */
    fun json(data: ByteArray): JSONObject = try {
        JSONObject(String(data))
    } catch (t: Throwable) {
        throw CloudException(CloudException.Kind.DECODING, "json")
    }
}
