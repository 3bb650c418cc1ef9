package com.talvotro.kipass.kdbx

/**
 * Each array is the UUID's 16 bytes in written order, without byte swapping; comparisons against a
 * header field must match these exactly.
 */
object KdfUUID {
    // KDF UUIDs stored as their raw 16 bytes.

    // AES-KDF: c9d9f39a-628a-4460-bf74-0d08c18a4fea
    val aes = byteArrayOf(
        0xc9.toByte(), 0xd9.toByte(), 0xf3.toByte(), 0x9a.toByte(),
        0x62.toByte(), 0x8a.toByte(), 0x44, 0x60,
        0xbf.toByte(), 0x74, 0x0d, 0x08, 0xc1.toByte(), 0x8a.toByte(), 0x4f, 0xea.toByte()
    )

    // Argon2d: ef636ddf-8c29-444b-91f7-a9a403e30a0c
    val argon2d = byteArrayOf(
        0xef.toByte(), 0x63, 0x6d, 0xdf.toByte(), 0x8c.toByte(), 0x29, 0x44, 0x4b,
        0x91.toByte(), 0xf7.toByte(), 0xa9.toByte(), 0xa4.toByte(), 0x03, 0xe3.toByte(), 0x0a, 0x0c
    )

    // Argon2id: 9e298b19-56db-4773-b23d-fc3ec6f0a1e6
    val argon2id = byteArrayOf(
        0x9e.toByte(), 0x29, 0x8b.toByte(), 0x19,
        0x56, 0xdb.toByte(), 0x47, 0x73, 0xb2.toByte(), 0x3d, 0xfc.toByte(), 0x3e,
        0xc6.toByte(), 0xf0.toByte(), 0xa1.toByte(), 0xe6.toByte()
    )
}
