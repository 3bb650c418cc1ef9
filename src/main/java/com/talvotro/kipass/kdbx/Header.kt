/*
 * Holds the values of a KDBX outer header, set one field at a time. requireComplete raises
 * KdbxException when the master seed or the encryption IV was never assigned. cipherUUID turns the
 * chosen cipher into its UUID bytes.
 */
package com.talvotro.kipass.kdbx

/** KDBX outer header. */
internal class Header {
    var versionMajor = 0
    var versionMinor = 0
    var cipher = Cipher.AES256
    var compression = 0L
    lateinit var masterSeed: ByteArray
    lateinit var encryptionIV: ByteArray
    var kdfParameters: VariantDictionary? = null
    var publicCustomData: VariantDictionary? = null

    var transformSeed: ByteArray? = null
    var transformRounds: Long? = null
    var protectedStreamKey: ByteArray? = null
    var streamStartBytes: ByteArray? = null
    /** InnerRandomStreamID (2 = Salsa20, 3 = ChaCha20). */
    var innerStreamId = 0

    /**
     * Any major version of 4 or above counts, so 4 and 5 give true and 3 gives false.
     */
    val isV4 get() = versionMajor >= 4

    /**
     * Every cipher other than ChaCha20 and Twofish, AES256 included, maps to the AES UUID.
     */
    fun cipherUUID(): ByteArray = when (cipher) {
        Cipher.CHACHA20 -> CipherUUID.chacha
        Cipher.TWOFISH -> CipherUUID.twofish
        else -> CipherUUID.aes
    }

    /**
     * Call this before reading masterSeed or encryptionIV, so an unset lateinit field becomes a
     * KdbxException rather than an access error.
     */
    fun requireComplete() {
        if (!this::masterSeed.isInitialized) throw KdbxException("missing master seed")
        if (!this::encryptionIV.isInitialized) throw KdbxException("missing encryption IV")
    }
}
