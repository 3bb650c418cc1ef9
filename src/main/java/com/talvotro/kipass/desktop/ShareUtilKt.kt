/*
 * Makes a composable a drag source that offers an attachment for copying only. The name, the byte
 * supplier and onExport are handed to AttachmentDragTransferable, which the platform transfer
 * wraps.
 */
@file:JvmName("ShareUtilKt")

package com.talvotro.kipass.desktop

import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable

fun Modifier.attachmentDragOut(
    name: String,
    bytes: () -> ByteArray,
    onExport: () -> Unit,
): Modifier = dragAndDropSource {
    val transferable = AttachmentDragTransferable(name, bytes, onExport)
    DragAndDropTransferData(
        transferable = DragAndDropTransferable(transferable),
        supportedActions = listOf(DragAndDropTransferAction.Copy),
    ) { action ->
        if (action == null) transferable.cancelled()
    }
}
