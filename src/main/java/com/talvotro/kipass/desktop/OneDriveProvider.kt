package com.talvotro.kipass.desktop

class OneDriveProvider(private val s: CloudSession) : CloudProvider {
    override val kind = CloudKind.ONEDRIVE

    /**
     * A null folder ID lists the drive root. Only the first page of the value array is read, and
     * nextLink is not followed.
     */
    override fun listFolder(folderID: String?): List<CloudEntry> {
        val base = "https://graph.microsoft.com/v1.0/me/drive"
        val url = if (folderID != null) {
            "$base/items/$folderID/children"
        } else {
            "$base/root/children"
        }
        val body = CloudHTTP.send(s, url)
        val j = CloudHTTP.json(body)
        val arr = j.optJSONArray("value") ?: return emptyList()
        val list = ArrayList<CloudEntry>()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val id = obj.optString("id", "")
            val name = obj.optString("name", "")
            // Entries without an id or name are skipped, because they can be neither shown nor
            // opened.
            if (id.isNotEmpty() && name.isNotEmpty()) {
                list.add(
                    CloudEntry(
                        id = id,
                        name = name,
                        isFolder = obj.has("folder"),
                        path = name
                    )
                )
            }
        }
        return list
    }

    override fun download(fileID: String): ByteArray {
        val url = "https://graph.microsoft.com/v1.0/me/drive/items/$fileID/content"
        return CloudHTTP.send(s, url)
    }

    /**
     * A PUT to an item's content replaces that existing file's bytes rather than creating a new
     * one.
     */
    override fun upload(data: ByteArray, fileID: String) {
        val url = "https://graph.microsoft.com/v1.0/me/drive/items/$fileID/content"
        CloudHTTP.send(s, url, method = "PUT", headers = mapOf("Content-Type" to "application/octet-stream"), body = data)
    }
}
