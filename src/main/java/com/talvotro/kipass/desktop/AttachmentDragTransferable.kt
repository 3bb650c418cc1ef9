package com.talvotro.kipass.desktop

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/**
 * Offers a drag a file list holding a temp copy of the attachment.
 * The temp file is written lazily, on first access; [cancelled] discards it.
 * [onExport] fires once the temp file has been written.
 */
class AttachmentDragTransferable(
    private val name: String,
    private val bytes: () -> ByteArray?,
    private val onExport: () -> Unit,
) : Transferable {

    private val flavors = arrayOf<DataFlavor>(DataFlavor.javaFileListFlavor)

    /**
     * A null result is cached too, so a missing attachment or failed write is never retried.
     */
    private val fileDelegate = lazy<File?> {
        val b = bytes() ?: return@lazy null
        runCatching { ShareUtil.dragFileFor(name, b) }.getOrNull()
            ?.also { onExport() }
    }
    private val file: File? by fileDelegate

    /** Drag ended without a drop — discard the temp copy. */
    fun cancelled() {
        // Only a temp copy that was already written is discarded; an unread file is never created here.
        if (fileDelegate.isInitialized()) file?.let { ShareUtil.discard(it) }
    }

    override fun getTransferDataFlavors(): Array<DataFlavor> = flavors
    override fun isDataFlavorSupported(f: DataFlavor): Boolean =
        f == DataFlavor.javaFileListFlavor

    override fun getTransferData(f: DataFlavor): Any {
        if (!isDataFlavorSupported(f)) throw UnsupportedFlavorException(f)
        // An empty list is returned when no temp file exists.
        return listOfNotNull(file)
    }
}
