/*
 * Implements the cloud provider contract against the Google Drive v3 REST API, sending each
 * request through CloudHTTP with the shared session. listFolder maps a folder's children to
 * entries, and download and upload address a file by its Drive ID.
 */
package com.talvotro.kipass.desktop

import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Google Drive via REST.
 */
class GoogleDriveProvider(private val s: CloudSession) : CloudProvider {
    override val kind = CloudKind.GOOGLE_DRIVE

    override fun listFolder(folderID: String?): List<CloudEntry> {
        // A null folder ID lists the Drive root.
        val folder = folderID ?: "root"
        val q = URLEncoder.encode("'$folder' in parents and trashed = false", "UTF-8")
        val fields = URLEncoder.encode("files(id,name,mimeType)", "UTF-8")
        val url = "https://www.googleapis.com/drive/v3/files?q=$q&fields=$fields&pageSize=1000"
        val obj: JSONObject = CloudHTTP.json(CloudHTTP.send(s, url))
        // A reply without a "files" array yields an empty list.
        val arr: JSONArray = obj.optJSONArray("files") ?: return emptyList()
        val out = mutableListOf<CloudEntry>()
        for (i in 0 until arr.length()) {
            val f = arr.getJSONObject(i)
            val id = f.optString("id", "")
            val name = f.optString("name", "")
            // Items lacking an id or name are skipped, and the folder flag comes from Drive's
            // folder MIME type.
            if (id.isNotEmpty() && name.isNotEmpty())
                out.add(CloudEntry(id, name, f.optString("mimeType") == "application/vnd.google-apps.folder", name))
        }
        return out
    }

    override fun download(fileID: String) =
        CloudHTTP.send(s, "https://www.googleapis.com/drive/v3/files/$fileID?alt=media")

    override fun upload(data: ByteArray, fileID: String) {
        // PATCH with uploadType=media replaces the existing file's content and keeps its ID.
        CloudHTTP.send(s, "https://www.googleapis.com/upload/drive/v3/files/$fileID?uploadType=media",
            method = "PATCH", headers = mapOf("Content-Type" to "application/octet-stream"),
            body = data)
    }
}
