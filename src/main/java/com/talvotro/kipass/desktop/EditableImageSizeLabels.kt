/*
 * Maps the targets 2048, 1024 and 512 to labels giving the resized pixel dimensions and encoded
 * size.
 */
package com.talvotro.kipass.desktop

import java.awt.image.BufferedImage

internal suspend fun editableImageSizeLabels(img: BufferedImage, ext: String): Map<Int, String> {
    return listOf(2048, 1024, 512).associateWith { dim ->
        val r = resizeImage(img, dim)
        "${r.width}×${r.height} px · ${editorPreviewBytes(encodeImage(r, ext).size)}"
    }
}
