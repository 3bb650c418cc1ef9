package com.talvotro.kipass.kdbx

/** Outer payload cipher of a KDBX file, as the header's CipherID names it. */
enum class Cipher { AES256, CHACHA20, TWOFISH }

/**
 * The published KDBX cipher UUIDs, each as its 16 bytes in written order (as in [KdfUUID]).
 */
object CipherUUID {
    // AES-256: 31c1f2e6-bf71-4350-be58-05216afc5aff
    val aes = hex("31c1f2e6bf714350be5805216afc5aff")

    // ChaCha20: d6038a2b-8b6f-4cb5-a524-339a31dbb59a
    val chacha = hex("d6038a2b8b6f4cb5a524339a31dbb59a")

    // Twofish: ad68f29f-576f-4bb9-a36a-d47af965346c
    val twofish = hex("ad68f29f576f4bb9a36ad47af965346c")

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
