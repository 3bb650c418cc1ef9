package com.talvotro.kipass.desktop

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

/**
 * 巨大な画像によるメモリ枯渇を防ぐため、デコード前にヘッダーから画素数(幅×高)を読み、
 * MAX_PIXELSを超える画像は読み込まない。
 */
internal object ImageSafety {
    /** 許容する最大画素数。 */
    const val MAX_PIXELS = 50_000_000L

    /** ヘッダーが宣言する画素数を返す。読めなければ null。 */
    fun declaredPixels(bytes: ByteArray): Long? = runCatching {
        // Only the header is read here; no pixel data is decoded.
        ImageIO.createImageInputStream(ByteArrayInputStream(bytes)).use { iis ->
            val reader = ImageIO.getImageReaders(iis).takeIf { it.hasNext() }?.next() ?: return null
            try {
                reader.input = iis
                // The product is computed as Long, so large widths times heights cannot overflow
                // Int; 10000×6000 gives 60,000,000, which is over the limit.
                reader.getWidth(0).toLong() * reader.getHeight(0)
            } finally {
                reader.dispose()
            }
        }
    }.getOrNull()

    /**
     * 画素数が不明またはMAX_PIXELS超なら null、それ以外はデコードした画像（失敗時 null）を返す。
     */
    fun read(bytes: ByteArray): BufferedImage? {
        // A format with no reader, or an unreadable header, is rejected rather than decoded
        // without a size check.
        val px = declaredPixels(bytes) ?: return null
        if (px > MAX_PIXELS) return null
        // Decode failures become null instead of an exception.
        return runCatching { ImageIO.read(bytes.inputStream()) }.getOrNull()
    }
}
