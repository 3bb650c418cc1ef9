package com.talvotro.kipass.desktop

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/** Image decoding guarded by a bound on the pixel count the image header declares. */
object ImageSafety {

    // Hard ceiling on a decoded image's pixel count. A small file can declare
    // huge width/height in its header, and ImageIO.read() would allocate a
    // buffer for the full declared size regardless of the input's byte count.
    const val MAX_PIXELS = 50_000_000L

    /** Width×height read from the image header without decoding, or null if
     *  no reader recognises the data or the header can't be read. */
    fun declaredPixels(bytes: ByteArray): Long? {
        return runCatching {
            ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { iis ->
                val readers = ImageIO.getImageReaders(iis)
                // The non-local return leaves declaredPixels directly with null. Nothing is left
                // for getOrNull to wrap.
                if (!readers.hasNext()) return null
                val reader = readers.next()
                try {
                    reader.setInput(iis)
                    // The widening to Long comes before the multiply, so a 100000×100000 header
                    // gives 10^10 rather than an overflowed Int.
                    reader.getWidth(0).toLong() * reader.getHeight(0)
                } finally {
                    // The reader holds the stream, so dispose runs before use closes it, even when
                    // getWidth or getHeight throws.
                    reader.dispose()
                }
            }
        }.getOrNull()
    }

    // Decodes only when the header's declared size is readable and within
    // [MAX_PIXELS]; null otherwise or if decoding fails.
    fun read(bytes: ByteArray): BufferedImage? {
        // An unreadable header refuses decoding outright. Nothing falls back to ImageIO.read with
        // an unknown size.
        val px = declaredPixels(bytes) ?: return null
        if (px > MAX_PIXELS) return null
        return runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()
    }
}
