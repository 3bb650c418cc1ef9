package com.talvotro.kipass.desktop

import java.util.UUID
import org.json.JSONObject

// ---------------------------------------------------------------------------
// Box  (Box Content API 2.0)
// ---------------------------------------------------------------------------
class BoxProvider(private val s: CloudSession) : CloudProvider {
    override val kind = CloudKind.BOX

    override fun listFolder(folderID: String?): List<CloudEntry> {
        // Folder "0" is the account root.
        val id = folderID ?: "0"
        val o = CloudHTTP.json(
            CloudHTTP.send(s, "https://api.box.com/2.0/folders/$id/items?fields=id,type,name&limit=1000", "GET"),
        )
        val entries = o.optJSONArray("entries") ?: return emptyList()
        val out = ArrayList<CloudEntry>()
        for (i in 0 until entries.length()) {
            val e = entries.getJSONObject(i)
            val itemId = e.optString("id", "")
            val name = e.optString("name", "")
            val type = e.optString("type", "")
            // Web links and nameless items can be neither browsed nor opened.
            if (itemId.isEmpty() || name.isEmpty() || (type != "file" && type != "folder")) continue
            out.add(CloudEntry(itemId, name, type == "folder", name))
        }
        return out
    }

    override fun download(fileID: String): ByteArray =
        CloudHTTP.send(s, "https://api.box.com/2.0/files/$fileID/content", "GET")

    override fun upload(data: ByteArray, fileID: String) {
        // A new version of the same file id.
        multipart("https://upload.box.com/api/2.0/files/$fileID/content", JSONObject(), "file", data)
    }

    /** Box uploads are multipart/form-data: the JSON `attributes` part, then the file part. */
    private fun multipart(url: String, attributes: JSONObject, fileName: String, data: ByteArray) {
        val boundary = "kipass-" + UUID.randomUUID()
        val head = "--$boundary\r\nContent-Disposition: form-data; name=\"attributes\"\r\n\r\n$attributes\r\n" +
            "--$boundary\r\nContent-Disposition: form-data; name=\"file\"; filename=\"$fileName\"\r\n" +
            "Content-Type: application/octet-stream\r\n\r\n"
        val body = head.toByteArray() + data + "\r\n--$boundary--\r\n".toByteArray()
        CloudHTTP.send(s, url, "POST", mapOf("Content-Type" to "multipart/form-data; boundary=$boundary"), body)
    }
}
