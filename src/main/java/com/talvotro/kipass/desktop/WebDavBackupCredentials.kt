package com.talvotro.kipass.desktop

import org.json.JSONObject

// Where a WebDAV backup goes and how to log in; round-trips through JSON.
data class WebDavBackupCredentials(
    val urlString: String,
    val username: String,
    val password: String,
    val folder: String,
) {
    fun toJson(): String = JSONObject()
        .put("url", urlString)
        .put("user", username)
        .put("pass", password)
        .put("folder", folder)
        .toString()

    companion object {
        // Any parse failure or missing "url", "user" or "pass" yields null instead of throwing;
        // only "folder" may be absent and then reads as "".
        fun fromJson(s: String): WebDavBackupCredentials? = runCatching {
            val o = JSONObject(s)
            WebDavBackupCredentials(
                urlString = o.getString("url"),
                username = o.getString("user"),
                password = o.getString("pass"),
                folder = o.optString("folder", ""),
            )
        }.getOrNull()
    }
}
