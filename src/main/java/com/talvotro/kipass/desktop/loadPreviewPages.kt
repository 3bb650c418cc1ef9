/*
 * Fills the PDF preview state on the IO dispatcher: first a page count for the detail text, then
 * the decoded page images.
 */
package com.talvotro.kipass.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.ImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadPreviewPages(
    bytes: ByteArray,
    detail: MutableState<String?>,
    pages: MutableState<List<ImageBitmap>>,
) {
    val count = withContext(Dispatchers.IO) { countPdfPages(bytes) }
    // A count of zero leaves the detail unchanged. A count of 3 replaces the template's %d with 3.
    if (count > 0) detail.value = tr("preview_pages").replace("%d", count.toString())
    val decoded = withContext(Dispatchers.IO) { loadPdfPages(bytes) }
    pages.value = decoded
}
