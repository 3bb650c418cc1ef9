/*
 * Fetches a favicon for the entry's URL off the main thread and attaches it to the entry as a
 * custom icon.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import com.talvotro.kipass.kdbx.KdbxDatabase
import com.talvotro.kipass.kdbx.KdbxEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun attachFavicon(db: KdbxDatabase, e: KdbxEntry, url: MutableState<String>, attRev: MutableState<Int>, fetchingIcon: MutableState<Boolean>) {
    val png = withContext(Dispatchers.IO) { Favicon.fetchFaviconPng(url.value) }
    // A null download leaves the entry untouched and skips the revision bump.
    png?.let { b -> db.addCustomIcon(b).let { id -> e.setCustomIcon(id); attRev.value = attRev.value + 1 } }
    // The fetching flag is cleared whether or not an icon was found.
    fetchingIcon.value = false
}
