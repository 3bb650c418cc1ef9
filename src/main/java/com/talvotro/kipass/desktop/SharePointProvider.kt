/*
 * Browses and transfers files in SharePoint document libraries through Microsoft Graph REST calls
 * sent with CloudHTTP over the shared session. listFolder encodes navigation in the entry IDs it
 * returns. The top level lists followed sites as "site:<id>" folders. Every item below that
 * carries "<siteId>|<itemId>", which download and upload split again to build the item's content
 * URL.
 */
package com.talvotro.kipass.desktop

import org.json.JSONArray
import org.json.JSONObject

/** CloudProvider pour SharePoint (Microsoft Graph), 100 % par REST. */
class SharePointProvider(private val s: CloudSession) : CloudProvider {
    override val kind = CloudKind.SHAREPOINT

    /**
     * `folderID == null` => racine (liste des sites suivis). `folderID` ==
     * `"site:<siteId>"` => racine d'un site. Sinon, `folderID` est `"<siteId>|<itemId>"`.
     */
    override fun listFolder(folderID: String?): List<CloudEntry> {
        if (folderID == null) {
            val j: JSONObject = CloudHTTP.json(CloudHTTP.send(s, "https://graph.microsoft.com/v1.0/me/followedSites"))
            val arr: JSONArray = j.optJSONArray("value") ?: return emptyList()
            val out = mutableListOf<CloudEntry>()
            for (k in 0 until arr.length()) {
                val e = arr.getJSONObject(k)
                // The display name falls back to the "name" field, then to empty, which drops the
                // entry below.
                val id = e.optString("id", ""); val name = e.optString("displayName", e.optString("name", ""))
                // Sites without an id or name are skipped, and each site is offered as a folder so
                // opening it lands in the "site:" branch.
                if (id.isNotEmpty() && name.isNotEmpty()) out.add(CloudEntry("site:$id", name, true, name))
            }
            return out
        }
        val siteId: String
        val path: String
        if (folderID.startsWith("site:")) {
            siteId = folderID.removePrefix("site:")
            path = "https://graph.microsoft.com/v1.0/sites/$siteId/drive/root/children"
        } else {
            // limit = 2 keeps any later "|" inside the item ID; an ID without "|" such as "abc"
            // gives siteId "abc" and an empty itemId.
            val p = folderID.split("|", limit = 2)
            siteId = p[0]
            val itemId = if (p.size > 1) p[1] else ""
            path = "https://graph.microsoft.com/v1.0/sites/$siteId/drive/items/$itemId/children"
        }
        val j: JSONObject = CloudHTTP.json(CloudHTTP.send(s, path))
        // A response without a "value" array yields an empty listing rather than an error.
        val arr: JSONArray = j.optJSONArray("value") ?: return emptyList()
        val out = mutableListOf<CloudEntry>()
        for (k in 0 until arr.length()) {
            val e = arr.getJSONObject(k)
            val id = e.optString("id", ""); val name = e.optString("name", "")
            // The siteId is prefixed so child IDs stay resolvable on the next call, and the
            // presence of a "folder" facet decides whether the entry can be opened.
            if (id.isNotEmpty() && name.isNotEmpty()) out.add(CloudEntry("$siteId|$id", name, e.has("folder"), name))
        }
        return out
    }

    private fun contentURL(fileID: String): String {
        // Same split rule as listFolder: the part before the first "|" is the site and the rest is
        // the item.
        val (siteId, itemId) = fileID.split("|", limit = 2).let { it[0] to (if (it.size > 1) it[1] else "") }
        return "https://graph.microsoft.com/v1.0/sites/$siteId/drive/items/$itemId/content"
    }

    override fun download(fileID: String): ByteArray = CloudHTTP.send(s, contentURL(fileID))
    override fun upload(data: ByteArray, fileID: String) {
        // Upload replaces the item's content with a raw-bytes PUT to the same URL that download
        // reads.
        CloudHTTP.send(s, contentURL(fileID), "PUT", mapOf("Content-Type" to "application/octet-stream"), data)
    }
}
