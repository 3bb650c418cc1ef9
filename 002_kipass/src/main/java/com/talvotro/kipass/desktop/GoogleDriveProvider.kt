package com.talvotro.kipass.desktop

import java.net.URLEncoder

/** Google Drive implementation of [CloudProvider] over the Drive v3 REST API. */
class GoogleDriveProvider(private val s: CloudSession) : CloudProvider {
    override val kind = CloudKind.GOOGLE_DRIVE

    override fun listFolder(folderID: String?): List<CloudEntry> {
        // A null folder means the Drive root, addressed by the "root" alias.
        val f = folderID ?: "root"
        val q = URLEncoder.encode("'$f' in parents and trashed = false", "UTF-8")
        val fields = URLEncoder.encode("files(id,name,mimeType)", "UTF-8")
        val root =
            CloudHTTP.json(
                CloudHTTP.send(s, "https://www.googleapis.com/drive/v3/files?q=$q&fields=$fields&pageSize=1000"),
            )
        // A response without a files array yields an empty list rather than an error.
        val arr = root.optJSONArray("files") ?: return emptyList()
        val out = mutableListOf<CloudEntry>()
        // Only one page of up to 1000 items is read; further pages are not requested.
        for (i in 0 until arr.length()) {
            val o = arr.getJSONObject(i)
            val id = o.optString("id", ""); val name = o.optString("name", "")
            // Items missing an id or name cannot be addressed or shown, so they are skipped.
            if (id.isEmpty() || name.isEmpty()) continue
            val isDir = o.optString("mimeType") == "application/vnd.google-apps.folder"
            // The name doubles as the identifier, so two files with the same name in a folder
            // share one identifier.
            out.add(CloudEntry(itemID = id, name = name, isFolder = isDir, itemIdentifier = name))
        }
        return out
    }

    override fun download(fileID: String): ByteArray =
        CloudHTTP.send(s, "https://www.googleapis.com/drive/v3/files/$fileID?alt=media")

    // Drive partial update: PATCH .../files/{id}?uploadType=media
    override fun upload(
        data: ByteArray,
        fileID: String,
    ) {
        // Replaces the content of the existing file in place, keeping its id.
        CloudHTTP.send(
            s,
            "https://www.googleapis.com/upload/drive/v3/files/$fileID?uploadType=media",
            method = "PATCH", body = data,
            extraHeaders = mapOf("Content-Type" to "application/octet-stream"),
        )
    }
    // createFile: inherits the CloudProvider default.
}
