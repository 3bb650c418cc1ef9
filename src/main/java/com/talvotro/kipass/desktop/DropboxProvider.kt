package com.talvotro.kipass.desktop

import org.json.JSONObject

// ---------------------------------------------------------------------------
// Dropbox  (Dropbox REST API v2)
// ---------------------------------------------------------------------------
class DropboxProvider(private val s: CloudSession) : CloudProvider {
    override val kind = CloudKind.DROPBOX

    override fun listFolder(folderID: String?): List<CloudEntry> {
        // A null folder becomes the empty path, which the list_folder endpoint treats as the
        // account root.
        val body = JSONObject().put("path", folderID ?: "").toString().toByteArray()
        val o = CloudHTTP.json(
            CloudHTTP.send(
                s,
                "https://api.dropboxapi.com/2/files/list_folder",
                "POST",
                mapOf("Content-Type" to "application/json"),
                body,
            )
        )
        // A response without an "entries" array yields an empty list rather than an error.
        val entries = o.optJSONArray("entries") ?: return emptyList()
        val out = ArrayList<CloudEntry>()
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            val name = e.optString("name", "")
            val tag = e.optString(".tag", "")
            val pl = e.optString("path_lower", "")
            // Entries missing a name or lower-cased path are skipped, so every returned entry has
            // a usable ID.
            if (name.isEmpty() || pl.isEmpty()) continue
            // path_lower serves as the entry ID, so download and upload are later called with that
            // lower-cased path.
            out.add(CloudEntry(pl, name, tag == "folder", pl))
        }
        return out
    }

    /**
     * The file bytes come back as the raw response body and are not parsed as JSON.
     */
    override fun download(fileID: String): ByteArray {
        val arg = JSONObject().put("path", fileID).toString()
        return CloudHTTP.send(
            s,
            "https://content.dropboxapi.com/2/files/download",
            "POST",
            mapOf("Dropbox-API-Arg" to arg),
        )
    }

    override fun upload(data: ByteArray, fileID: String) {
        // Mode "overwrite" replaces whatever is stored at fileID, unlike createFile.
        val arg = JSONObject().put("path", fileID).put("mode", "overwrite").toString()
        CloudHTTP.send(
            s,
            "https://content.dropboxapi.com/2/files/upload",
            "POST",
            mapOf("Dropbox-API-Arg" to arg, "Content-Type" to "application/octet-stream"),
            data,
        )
    }

    // `folder` is normalised to an absolute path without a trailing slash.
    // mode "add" + autorename never clobbers an existing file.
    override fun createFile(data: ByteArray, folder: String, name: String) {
        var f = folder.trim()
        if (!f.startsWith("/")) f = "/$f"
        // Example: "docs//" becomes "/docs" and "/" stays "/", so the joined path never has a
        // doubled slash.
        while (f.length > 1 && f.endsWith("/")) f = f.dropLast(1)          // root stays "/"
        val fullPath = if (f == "/") "/$name" else "$f/$name"
        val arg = JSONObject()
            .put("path", fullPath)
            .put("mode", "add")
            .put("autorename", true)
            .toString()
        CloudHTTP.send(
            s,
            "https://content.dropboxapi.com/2/files/upload",
            "POST",
            mapOf("Dropbox-API-Arg" to arg, "Content-Type" to "application/octet-stream"),
            data,
        )
    }
}
