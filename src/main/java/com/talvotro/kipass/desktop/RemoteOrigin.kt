package com.talvotro.kipass.desktop

import java.util.Base64

import org.json.JSONObject

/**
 * How a remote `.kipass` is reached on the desktop, with a JSON form for
 * storing it.
 */
sealed class RemoteOrigin {
    /**
     * Data-class equality compares an Sftp keyPem array by reference, so two Sftp origins with
     * equal key bytes in separate arrays are unequal.
     */
    data class WebDav(val url: String, val user: String, val pass: String) : RemoteOrigin()
    data class Sftp(
        val host: String,
        val port: Int,
        val user: String,
        val pass: String,
        val keyPem: ByteArray?,
        val path: String,
    ) : RemoteOrigin()
    /** A file in a cloud drive, identified by the drive kind and its file ID. */
    data class Cloud(val kind: CloudKind, val fileID: String) : RemoteOrigin()

    /** Key identifying this origin. */
    val storeKey: String
        get() = when (this) {
            is WebDav -> "webdav:${url.trim()}"
            is Sftp -> "sftp:${user.trim()}@${host.trim()}:$port${path.trim()}"
            is Cloud -> "cloud:${kind.name}:$fileID"
        }

    /**
     * Only the Sftp form may carry a "key" field, written as Base64 of keyPem and omitted when
     * keyPem is null; fromJson reads its absence back as null.
     */
    fun toJson(): String = when (this) {
        is WebDav -> JSONObject().put("type", "webdav").put("url", url)
            .put("user", user).put("pass", pass).toString()
        is Sftp -> JSONObject().put("type", "sftp").put("host", host)
            .put("port", port).put("user", user).put("pass", pass)
            .put("path", path)
            .apply { keyPem?.let { put("key", Base64.getEncoder().encodeToString(it)) } }
            .toString()
        is Cloud -> JSONObject().put("type", "cloud").put("kind", kind.name)
            .put("fileID", fileID).toString()
    }

    companion object {
        /**
         * Any parse failure (malformed JSON, a missing field, a wrong type, bad Base64, an unknown
         * CloudKind name) becomes null rather than an exception.
         */
        fun fromJson(json: String): RemoteOrigin? = runCatching {
            val o = JSONObject(json)
            // An unrecognised "type" yields null.
            when (o.getString("type")) {
                "webdav" -> WebDav(o.getString("url"), o.getString("user"), o.getString("pass"))
                "sftp" -> Sftp(
                    host = o.getString("host"), port = o.getInt("port"),
                    user = o.getString("user"), pass = o.getString("pass"),
                    keyPem = if (o.has("key")) Base64.getDecoder().decode(o.getString("key")) else null,
                    path = o.getString("path"),
                )
                "cloud" -> Cloud(CloudKind.valueOf(o.getString("kind")), o.getString("fileID"))
                else -> null
            }
        }.getOrNull()
    }
}
