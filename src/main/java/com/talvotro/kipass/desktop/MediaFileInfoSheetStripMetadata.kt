package com.talvotro.kipass.desktop

// Strips only GPS data when [kind] is "gps", otherwise all metadata; null if stripping fails.
fun stripMetadata(kind: String, bytes: ByteArray): ByteArray? = runCatching {
    // Any other kind, including empty or mistyped, strips everything; exceptions become null.
    if (kind == "gps") JpegExif.strippingGps(bytes) else JpegExif.strippingAll(bytes)
}.getOrNull()
