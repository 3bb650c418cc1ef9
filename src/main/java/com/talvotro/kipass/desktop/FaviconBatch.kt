package com.talvotro.kipass.desktop

import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import com.talvotro.kipass.kdbx.KdbxGroup
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mise à jour en lot des icônes d'un vault, dans un ordre aléatoire et avec
 * une pause aléatoire entre deux téléchargements. Un cache en mémoire évite
 * de refetch un domaine déjà vu dans la même passe.
 */
object FaviconBatch {
    /** Retourne le nombre d'icônes effectivement mises à jour. */
    suspend fun updateAllIcons(db: KdbxDatabase, onProgress: (Int, Int) -> Unit = { _, _ -> }): Int {
        val entries = mutableListOf<KdbxEntry>()
        fun walk(g: KdbxGroup) {
            entries += g.entries.filter { it.url.isNotEmpty() }
            g.subgroups.forEach { walk(it) }
        }
        walk(db.rootGroup)
        // Because the list is shuffled, the order of requests does not follow the vault's tree.
        entries.shuffle()
        val total = entries.size
        var done = 0
        onProgress(done, total)
        // A null value records a failed host, so that host is not fetched again in this pass.
        val cache = HashMap<String, String?>()
        var updated = 0
        var didFetch = false
        for (e in entries) {
            // If the URL does not normalize or has no host, the raw URL string becomes the cache
            // key.
            val host = Favicon.normalizeUrl(e.url)?.let { runCatching { URL(it).host }.getOrNull() } ?: e.url
            val uuid = cache.getOrPut(host) {
                val png = withContext(Dispatchers.IO) {
                    // The random pause of 100 to 400 ms is skipped before the first download only.
                    if (didFetch) Thread.sleep((100L..400L).random())
                    Favicon.fetchFaviconPng(e.url)
                }
                didFetch = true
                // An icon is added to the database once per host and reused for every entry on
                // that host.
                png?.let { db.addCustomIcon(it) }
            }
            if (uuid != null) {
                e.setCustomIcon(uuid)
                updated++
            }
            done++
            onProgress(done, total)
        }
        return updated
    }
}
