package com.talvotro.kipass.desktop

import java.io.File
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/** Recently opened files, stored in `recents.json` under the app data directory.
 *  Persisted synchronously. */
object Recents {

    /**
     * Resolved on first use; the data directory is created then, and a failed mkdirs only surfaces
     * later as a swallowed write error.
     */
    private val storeFile: File by lazy {
        val os = System.getProperty("os.name")?.lowercase() ?: ""
        val dir = if (os.contains("win")) {
            File(
                System.getenv("LOCALAPPDATA") ?: (System.getProperty("user.home") + "\\AppData\\Local"),
                "Kipass",
            )
        } else {
            File(System.getProperty("user.home"), ".kipass")
        }
        dir.mkdirs()
        File(dir, "recents.json")
    }

    private var cache: MutableList<RecentRef>? = null

    private fun load(): MutableList<RecentRef> {
        // The list is read from disk once per process; later calls mutate and return this same
        // cached instance, so changes made directly to recents.json while running are not seen.
        cache?.let { return it }
        val out = mutableListOf<RecentRef>()
        // A missing, unreadable or malformed file yields an empty list (or the entries parsed
        // before the failure) instead of throwing.
        runCatching {
            if (storeFile.isFile) {
                val arr = JSONArray(storeFile.readText(Charsets.UTF_8))
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    out.add(
                        RecentRef(
                            path = o.getString("path"),
                            name = o.optString("name", File(o.getString("path")).nameWithoutExtension),
                            hidePath = o.optBoolean("hidePath", false),
                            remoteId = if (o.has("remoteId")) o.getString("remoteId") else null,
                        )
                    )
                }
            }
        }
        cache = out
        return out
    }

    private fun persist(list: List<RecentRef>) {
        runCatching {
            val arr = JSONArray()
            list.forEach { r ->
                arr.put(
                    JSONObject()
                        .put("path", r.path)
                        .put("name", r.name)
                        .put("hidePath", r.hidePath)
                        .also { o -> r.remoteId?.let { o.put("remoteId", it) } }
                )
            }
            // The whole list is rewritten each time; a write failure is swallowed, leaving the
            // in-memory cache ahead of the file.
            storeFile.writeText(arr.toString(), Charsets.UTF_8)
            restrictToOwner(storeFile)
        }
    }

    /** Most-recent first; drops entries whose file no longer exists. */
    fun all(): List<RecentRef> = load().filter { it.exists }

    fun add(file: File, name: String, remoteId: String? = null) {
        val list = load()
        // Re-adding an existing path keeps its hidePath flag; only name and remoteId are replaced.
        val existingHide = list.firstOrNull { it.path == file.absolutePath }?.hidePath ?: false
        list.removeAll { it.path == file.absolutePath }
        list.add(0, RecentRef(file.absolutePath, name.ifEmpty { file.nameWithoutExtension }, existingHide, remoteId))
        // Keep at most 12 entries; dropped entries also lose their remote copy.
        while (list.size > 12) {
            list.removeAt(list.size - 1).remoteId?.let { RemoteStore.delete(it) }
        }
        persist(list)
    }

    fun remove(ref: RecentRef) {
        val list = load()
        // Remote copies are deleted before the entries leave the list, for every entry with that
        // path.
        list.filter { it.path == ref.path }.forEach { it.remoteId?.let { id -> RemoteStore.delete(id) } }
        list.removeAll { it.path == ref.path }
        persist(list)
    }

    fun hidePath(path: String): Boolean = load().firstOrNull { it.path == path }?.hidePath ?: false

    fun setHidePath(path: String, hidden: Boolean) {
        val list = load()
        val i = list.indexOfFirst { it.path == path }
        // An unknown path changes nothing and writes nothing.
        if (i >= 0) {
            list[i] = list[i].copy(hidePath = hidden)
            persist(list)
        }
    }
}
